import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.imageio.ImageIO;

/**
 * Builds the game's resource pack from the plain text sources in a folder (every *.txt file):
 * /d.bin (index), /d__en.bin (the language pack index of FileNames.names) and /r0.bin (records).
 * Run by the build: java src/pack/Packer.java src/pack target/classes
 *
 * Source format, one resource per block; ';' starts a comment line, blank lines are skipped:
 *   @text ID            each following line is one text line (loader 2)
 *   @sprite ID          a SpriteSet (loader 0), its images are ImageSprites (loader 1)
 *   @skin ID            a GridLayer (loader 4), its images are palette PngImages (loader 3)
 *     palette #RGB ..   one palette row of the skin (written column after column)
 *     anim              starts an animation
 *     frame PART ..     a frame of parts; PART = WxH[@X,Y][#RGB[/RGB]] (flat colour, or border/fill)
 *     frames N PART ..  N equal frames
 *     table N ..        a table of shorts on the last frame
 *   @image ID WxH#RGB   a lone image (loader 1)
 *   @grid ID            a TileGrid (loader 6); each line is a row of shorts
 *   @chapter ID         a SpriteTable (loader 5)
 *     lengths A.. / B.. operand counts of the conditions and of the steps
 *     seq               starts a sequence;  if OP ARGS.. a condition;  do OP ARGS.. a step
 *     preload ID ..     resources marked loaded with the chapter
 * Placeholder images get ids from 1042 up, above every id the code uses.
 */
public final class Packer {
    /**
     * Ids from here up are placeholder images made while building sprites and skins; any resource
     * id in the sources must stay below it.
     */
    static final int FIRST_IMAGE = 1042;
    static TreeMap<Integer, byte[]> records = new TreeMap<>();
    static int nextImage = FIRST_IMAGE;

    public static void main(String[] args) throws IOException {
        File[] files = new File(args[0]).listFiles((d, n) -> n.endsWith(".txt"));
        // Files are read in name order, so the placeholder ids handed out from nextImage come out
        // the same on every build.
        Arrays.sort(files);
        List<String[]> blocks = new ArrayList<>();
        for (File f : files) {
            String[] cur = null;
            StringBuilder body = null;
            for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
                if (line.startsWith(";") || line.trim().isEmpty()) continue;
                if (line.startsWith("@")) {
                    // A new '@' header closes the block before it. The block is kept as kind, id,
                    // body and file name. A third header word (the WxH#RGB of @image) starts the
                    // body without a newline after it.
                    if (cur != null) blocks.add(new String[] {cur[0], cur[1], body.toString(), f.getName()});
                    cur = line.substring(1).trim().split("\\s+");
                    body = new StringBuilder(cur.length > 2 ? cur[2] : "");
                } else {
                    body.append(line).append('\n');
                }
            }
            if (cur != null) blocks.add(new String[] {cur[0], cur[1], body.toString(), f.getName()});
        }
        for (String[] b : blocks) {
            int id = Integer.parseInt(b[1]);
            // Ids must be unique across all files. A block whose id a placeholder image already
            // took is also reported as defined twice, because those images go into the same map.
            if (records.containsKey(id)) throw new IOException(b[3] + ": resource " + id + " defined twice");
            records.put(id, new byte[0]);
            try {
                records.put(id, build(b[0], b[2].split("\n")));
            } catch (RuntimeException e) {
                // Parse errors from the sources come back with the file and resource id.
                throw new IOException(b[3] + ": resource " + id + ": " + e.getMessage(), e);
            }
        }
        write(new File(args[1]));
    }

    static byte[] build(String kind, String[] lines) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        switch (kind) {
        case "text":
            out.writeByte(2);
            // The line count is one byte: 256 lines would be written as 0.
            out.writeByte(lines.length);
            // writeUTF writes a two-byte length, so one line may take at most 65535 encoded bytes.
            for (String l : lines) out.writeUTF(l);
            break;
        case "image":
            // "12x8#FF0000" gives 12, 8 and FF0000. A "#A/B" colour keeps "A/B" whole in m[2].
            String[] m = lines[0].split("[x#]");
            // The image record already starts with its loader byte, so it is returned as is,
            // bypassing out.
            return image(1, Integer.parseInt(m[0]), Integer.parseInt(m[1]), m[2]);
        case "grid":
            out.writeByte(6);
            out.writeByte(lines.length);
            // The column count is taken from the first row only. Longer or shorter later rows are
            // written as they are.
            out.writeByte(numbers(lines[0]).length);
            for (String l : lines) for (int v : numbers(l)) out.writeShort(v);
            break;
        case "chapter":
            out.writeByte(5);
            chapter(out, lines);
            break;
        case "sprite":
            out.writeByte(0);
            sprite(out, lines, 1);
            break;
        case "skin":
            out.writeByte(4);
            List<int[]> rows = new ArrayList<>();
            // substring(7) drops the word "palette". Each palette line becomes one row of colours.
            for (String l : lines) if (l.trim().startsWith("palette")) rows.add(colours(l.trim().substring(7)));
            out.writeByte(rows.size());
            // The entries per row are taken from the first palette row. At least one palette line
            // is required, or get(0) fails.
            out.writeByte(rows.get(0).length);
            for (int[] r : rows) for (int c : r) out.writeInt(c);
            // The same lines are read again as the skin's sprite with loader 3 images. sprite
            // skips the palette lines.
            sprite(out, lines, 3);
            break;
        default:
            throw new IllegalArgumentException("unknown kind " + kind);
        }
        return bytes.toByteArray();
    }

    static int[] numbers(String s) {
        return Arrays.stream(s.trim().split("\\s+")).mapToInt(Integer::parseInt).toArray();
    }

    static int[] colours(String s) {
        // The first character of each word is dropped unread, so "#FF8800" gives 0xFF8800.
        return Arrays.stream(s.trim().split("\\s+")).mapToInt(c -> Integer.parseInt(c.substring(1), 16)).toArray();
    }

    /** SpriteSet payload: anims of frames of parts; tables follow their frame. */
    static void sprite(DataOutputStream out, String[] lines, int imageLoader) throws IOException {
        List<List<String>> anims = new ArrayList<>();
        for (String l : lines) {
            String[] w = l.trim().split("\\s+");
            if (w[0].equals("anim")) {
                anims.add(new ArrayList<>());
            } else if (w[0].equals("frame")) {
                // "frame" adds to the last "anim". A frame before any anim fails on get(-1).
                anims.get(anims.size() - 1).add(l.trim().substring(5).trim());
            } else if (w[0].equals("frames")) {
                // "frames 3 8x8 4x4@1,2" adds the parts "8x8 4x4@1,2" three times.
                String parts = l.trim().substring(6).trim().substring(w[1].length()).trim();
                for (int i = Integer.parseInt(w[1]); i > 0; i--) anims.get(anims.size() - 1).add(parts);
            } else if (w[0].equals("table")) {
                List<String> a = anims.get(anims.size() - 1);
                // A table is appended as " |values" to the last frame's text. Several tables
                // chain, and they are split at '|' again below.
                a.set(a.size() - 1, a.get(a.size() - 1) + " |" + l.trim().substring(5));
            } else if (!w[0].equals("palette")) {
                throw new IllegalArgumentException("bad sprite line: " + l);
            }
        }
        // The map is per call: parts of the same size and colour share one placeholder within a
        // sprite, but not across sprites.
        Map<String, Integer> images = new HashMap<>();
        out.writeByte(anims.size());
        for (List<String> frames : anims) {
            out.writeByte(frames.size());
            for (String f : frames) {
                String[] tables = f.split("\\|");
                // A frame with no parts writes a count of 0.
                String[] parts = tables[0].trim().isEmpty() ? new String[0] : tables[0].trim().split("\\s+");
                out.writeShort(parts.length);
                for (String p : parts) {
                    // "8x6@-2,3#FF0000" splits into 8, 6, -2, 3, FF0000. Without '@', m[2] is
                    // never read as x.
                    String[] m = p.split("[x@,#]");
                    int w = Integer.parseInt(m[0]), h = Integer.parseInt(m[1]);
                    int x = p.contains("@") ? Integer.parseInt(m[2]) : 0, y = p.contains("@") ? Integer.parseInt(m[3]) : 0;
                    String colour = p.contains("#") ? p.substring(p.indexOf('#') + 1) : "808080";
                    // Position is not part of the key, so equal parts at different offsets reuse
                    // one image.
                    String key = w + "x" + h + "#" + colour;
                    Integer id = images.get(key);
                    if (id == null) {
                        id = nextImage++;
                        images.put(key, id);
                        // The placeholder becomes its own record at once, under the new id.
                        records.put(id, image(imageLoader, w, h, colour));
                    }
                    out.writeShort(id);
                    out.writeShort(coordinate(x));
                    out.writeShort(coordinate(y));
                }
                // The table count and each table's length are one byte each.
                out.writeByte(tables.length - 1);
                for (int t = 1; t < tables.length; t++) {
                    int[] v = tables[t].trim().isEmpty() ? new int[0] : numbers(tables[t]);
                    out.writeByte(v.length);
                    for (int s : v) out.writeShort(s);
                }
            }
        }
    }

    /** A part offset with its transform bits clear (SpriteFrame.wrapCoord). */
    static int coordinate(int v) {
        // Example: -2 gives 0x8000 | 0x1FFE = 0x9FFE, with bits 13 and 14 clear. This holds for
        // -8192..8191. Positive values of 0x2000 and above would reach those bits.
        return v < 0 ? 0x8000 | (v & 0x1FFF) : v;
    }

    /** A blank placeholder: indexed PNG of one colour, or a one-pixel border around a fill. */
    static byte[] image(int loader, int w, int h, String colour) throws IOException {
        String[] c = colour.split("/");
        // Without '/' the border and the fill are the same colour, so the image is flat.
        int border = Integer.parseInt(c[0], 16), fill = Integer.parseInt(c[c.length - 1], 16);
        byte[] r = {(byte) (border >> 16), (byte) (fill >> 16)};
        byte[] g = {(byte) (border >> 8), (byte) (fill >> 8)};
        byte[] b = {(byte) border, (byte) fill};
        // A 1-bit indexed image: index 0 is the border colour, index 1 the fill.
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, new IndexColorModel(1, 2, r, g, b));
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                img.getRaster().setSample(x, y, 0, x == 0 || y == 0 || x == w - 1 || y == h - 1 ? 0 : 1);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The record is the loader byte followed by the PNG.
        png.write(loader);
        ImageIO.write(img, "png", png);
        return png.toByteArray();
    }

    /** SpriteTable payload: the two operand-count tables, the sequences, the preload list. */
    @SuppressWarnings("unchecked")
    static void chapter(DataOutputStream out, String[] lines) throws IOException {
        // The first line must be "lengths A.. / B..". substring(7) drops the word.
        String[] lengths = lines[0].trim().substring(7).split("/");
        // a[op] is the operand count of condition op; b[op] is that of step op.
        int[] a = numbers(lengths[0]), b = numbers(lengths[1]);
        for (int[] t : new int[][] {a, b}) {
            out.writeByte(t.length);
            for (int v : t) out.writeByte(v);
        }
        List<List<int[]>[]> seqs = new ArrayList<>();
        int[] preload = new int[0];
        for (int i = 1; i < lines.length; i++) {
            String[] w = lines[i].trim().split("\\s+", 2);
            if (w[0].equals("seq")) {
                seqs.add(new List[] {new ArrayList<int[]>(), new ArrayList<int[]>()});
            } else if (w[0].equals("preload")) {
                // A later preload line replaces an earlier one.
                preload = numbers(w[1]);
            } else {
                int[] entry = numbers(w[1]);
                int[] counts = w[0].equals("if") ? a : b;
                // entry[0] is the op, the rest are operands. With "lengths 0 2 / 1", "if 1 5 7"
                // passes, since a[1] is 2. An op past the table fails with an index error,
                // reported with file and id.
                if (entry.length - 1 != counts[entry[0]])
                    throw new IllegalArgumentException("operand count of '" + lines[i].trim() + "'");
                // An "if" or "do" before any "seq" fails on get(-1).
                seqs.get(seqs.size() - 1)[w[0].equals("if") ? 0 : 1].add(entry);
            }
        }
        out.writeByte(seqs.size());
        for (List<int[]>[] s : seqs) {
            out.writeByte(0);
            for (List<int[]> list : s) {
                out.writeByte(list.size());
                for (int[] e : list) {
                    out.writeByte(e[0]);
                    // The op is a byte, each operand a short.
                    for (int k = 1; k < e.length; k++) out.writeShort(e[k]);
                }
            }
        }
        out.writeByte(preload.length);
        for (int id : preload) out.writeShort(id);
    }

    /** One data file holding every record in id order; unused ids are empty. */
    static void write(File dir) throws IOException {
        dir.mkdirs();
        // Every id from 0 to the highest gets an offset, gaps included.
        int count = records.lastKey() + 1;
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        int[] offsets = new int[count];
        for (int id = 0; id < count; id++) {
            // An unused id has the same offset as the next record, so it covers no bytes.
            offsets[id] = data.size();
            byte[] r = records.get(id);
            if (r != null) data.write(r);
        }
        try (FileOutputStream f = new FileOutputStream(new File(dir, "r0.bin"))) {
            data.writeTo(f);
        }
        try (DataOutputStream d = new DataOutputStream(new FileOutputStream(new File(dir, "d.bin")))) {
            // d.bin holds three header ints, the third being the data size, then the record count
            // and one offset per id.
            d.writeInt(0);
            d.writeInt(1);
            d.writeInt(data.size());
            d.writeInt(count);
            for (int o : offsets) d.writeInt(o);
        }
        try (DataOutputStream d = new DataOutputStream(new FileOutputStream(new File(dir, "d__en.bin")))) {
            // The language pack index holds only three zero ints.
            d.writeInt(0);
            d.writeInt(0);
            d.writeInt(0);
        }
    }
}
