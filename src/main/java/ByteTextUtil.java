import java.util.Vector;

public final class ByteTextUtil {
  private ByteTextUtil() {}

  /**
   * Writes a 32-bit integer as 4 big-endian bytes into {@code bytes} at {@code offset}.
   *
   * @param value  Integer to write
   * @param bytes    Destination byte array
   * @param offset Starting offset in the array
   */
  public static final void writeInt(int value, byte[] bytes, int offset) {
    // Big-endian, so the low byte goes last: 0x01020304 is stored as 01 02 03 04. offset + 3 must
    // be inside the array.
    bytes[offset + 3] = (byte) value;
    bytes[offset + 2] = (byte) (value >> 8);
    bytes[offset + 1] = (byte) (value >> 16);
    bytes[offset] = (byte) (value >> 24);
  }

  /**
   * Reads a 32-bit big-endian integer from {@code bytes} at {@code offset}.
   *
   * @param bytes    Source byte array
   * @param offset Starting offset in the array
   * @return The decoded integer value
   */
  public static final int readInt(byte[] bytes, int offset) {
    // Each byte is masked with 0xFF before shifting; otherwise a byte such as 0x80 would
    // sign-extend to -128 and set every higher bit.
    return (bytes[offset] & 0xFF) << 24 | (bytes[offset + 1] & 0xFF) << 16
        | (bytes[offset + 2] & 0xFF) << 8 | bytes[offset + 3] & 0xFF;
  }

  /**
   * Writes a 16-bit short as 2 big-endian bytes.
   *
   * @param value  Short to write
   * @param bytes    Destination byte array
   * @param offset Starting offset
   */
  public static final void writeShort(short value, byte[] bytes, int offset) {
    bytes[offset + 1] = (byte) value;
    bytes[offset] = (byte) (value >> 8);
  }

  /**
   * Reads a 16-bit big-endian short.
   *
   * @param bytes    Source byte array
   * @param offset Starting offset
   * @return The decoded short value
   */
  public static final short readShort(byte[] bytes, int offset) {
    // prevent sign extension.
    int b0 = bytes[offset] & 0xFF;
    int b1 = bytes[offset + 1] & 0xFF;
    // The cast back to short restores the sign, so the bytes FF FE read as -2.
    return (short) ((b0 << 8) | b1);
  }


  // ---------------------------------------
  // text wrapping
  // ---------------------------------------
  /**
   * Wrap text into lines with maxWidth, respecting word boundaries when possible.
   * Special rules:
   * 1) A line without an earlier space is broken at the character that overflows it.
   * 2) '|' forces a new line.
   */
  public static final String[] wrapText(String text, int maxWidth, int fontId) {
    Vector<char[]> curLine = new Vector<>();
    int curWidth = 0;
    int lastSpace = -1;
    int lineWidthAtSpace = 0;
    Vector<String> result = new Vector<>();

    for (int i = 0; i < text.length(); i++) {
      char c = text.charAt(i);

      // Handle forced line break by '|'
      if (c == '|') {
        // Pushes the width past maxWidth so the flush below runs. The '|' itself is never added to
        // a line, and clearing lastSpace stops the flush from carrying a word over.
        curWidth = maxWidth + 1;
        lastSpace = -1;
      } else {
        // Measure current character and append.
        char[] ch = new char[] { c };
        curWidth += charWidth(fontId, ch, 0, 1);
        curLine.addElement(ch);

        if (c == ' ') {
          lastSpace = i;
          lineWidthAtSpace = curWidth;
        }
      }

      // Exceeded max width: flush line and continue with remainder.
      if (curWidth > maxWidth) {
        Vector<char[]> rest = new Vector<>();

        // If we have a space, move text after it to the remainder line.
        if (lastSpace > 0) {
          // Maps the text index of the space to its index in curLine, whose last element is
          // text[i]. start is the element just after the space, so the space stays on the
          // committed line. A space at text index 0 never counts as a break point.
          int start = (curLine.size() - i) + lastSpace;
          for (int j = start; j < curLine.size(); j++) {
            rest.addElement(curLine.elementAt(j));
            curLine.removeElementAt(j);
            // Keep index stable after removal.
            j--;
          }
        }

        // Commit the completed line.
        result.addElement(joinChars(curLine));

        // Prepare the next line with the leftover content.
        curLine = rest;
        if (lastSpace > 0) {
          // The carried word keeps only its own width. With every character 5 wide, maxWidth 15
          // and "ab c", the space brings the width to 15 and 'c' to 20. "ab " is committed and 20
          // - 15 = 5 carries over.
          curWidth -= lineWidthAtSpace;
          lineWidthAtSpace = 0;
          lastSpace = -1;
        } else {
          // Without a space the overflowing character ends the committed line, so a line can be
          // wider than maxWidth.
          curWidth = 0;
        }
      }

      // Flush the last line when we reach the end of the text.
      if (i == text.length() - 1) {
        // Empty text gives an empty array. If the last character caused a flush, this adds the
        // leftover, which may be an empty string.
        result.addElement(joinChars(curLine));
      }
    }

    String[] out = new String[result.size()];
    result.copyInto(out);
    return out;
  }

  public static final String joinChars(Vector<char[]> chars) {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < chars.size(); i++) {
      // Each element holds exactly one character, so only index 0 is read.
      sb.append(chars.elementAt(i)[0]);
    }
    return sb.toString();
  }


  // ---------------------------------------
  // drawing
  // ---------------------------------------
  /**
   * Draw string at (x,y) with horizontal/vertical alignment; anchor is mutually exclusive on each axis.
   * Default alignment is TOP+LEFT.
   */
  public static final void drawString(int font, String s, int x, int y, int anchor) {
    int w = stringWidth(font, s);
    int h = lineHeight(font);
    int align;

    // Horizontal alignment: default LEFT if no bit is set.
    align = anchor & 0xd;
    // Only 1 (centre) and 8 (right) shift x; 4, no bit or a mix of bits leave x as given.
    switch (align) {
    case 1:
      x = x - (w / 2);
      break;
    case 8:
      x = x - w;
      break;
    default:
      break;
    }

    // Vertical alignment: default TOP if no bit is set.
    align = anchor & 0x32;
    // Only 2 (centre) and 32 (bottom) shift y; any other value keeps the top.
    switch (align) {
    case 2:
      y = y - (h / 2);
      break;
    case 32:
      y = y - h;
      break;
    default:
      break;
    }

    Painter g = Platform.getScreen();

    // Draw with platform default font when font id is negative.
    if (font < 0) {
      // Always top-left with platform font
      g.drawText(0, s, x, y, 20);
      return;
    }

    // The offsets are already applied above, so 20, the top and left bits of the two masks, keeps
    // them from being applied twice.
    FontBank.drawString(font, s, x, y, 20);
    // Only this path resets the clip to the whole screen; the platform-font path returns before
    // it.
    g.setClip(0, 0, Platform.getScreenWidth(), Platform.getScreenHeight());
  }

  // ---------------------------------------
  // utility methods
  // ---------------------------------------
  public static final int stringWidth(int font, String s) {
    // Computed for every id but used only by the FontBank branch.
    int fontId = fontIndex(font);
    if (font < 0) {
      return Platform.getStringWidth(0, s);
    } else {
      return FontBank.stringWidth(fontId, s);
    }
  }

  public static final int lineHeight(int font) {
    int fontId = fontIndex(font);
    if (font < 0) {
      return Platform.getFontHeight(0);
    } else {
      return FontBank.lineHeight(fontId);
    }
  }

  public static final int charWidth(int font, char[] ch, int offset, int length) {
    int fontId = fontIndex(font);
    if (font < 0) {
      return Platform.getCharsWidth(0, ch, offset, length);
    } else {
      return FontBank.charWidth(fontId, ch, offset, length);
    }
  }

  public static final int fontIndex(int font) {
    // Negative font ids bypass FontBank indexing.
    if (font < 0) {
      // Maps -1 to 0, -2 to 1 and so on. With fontCount 3, font 5 gives 2 and font -4 gives 0.
      // fontCount must not be 0, or % throws ArithmeticException.
      return ((Math.abs(font) - 1) % FontBank.fontCount);
    }

    return (font % FontBank.fontCount);
  }


   public static final void drawAlignedString(Painter g, String s, int x, int y,
      int anchor) {
    GraphicsHub hub = GraphicsHub.getInstance();
    // Without a score counter the anchor is ignored and s is drawn top-left at the given point.
    if (hub.scoreCounter == null) {
      // Texts drawn via platform graphics.
      drawString(-1, s, x, y, 20);

      return;
    }

    int w;
    int h;
    int align = (anchor & 0xd);

    w = hub.measureText(s);
    h = hub.getFontHeight();
    switch (align) {
    case 1:
      x = x - (w / 2);
      break;
    case 8:
      x = x - w;
      break;
    default:
      break;
    }

    align = (anchor & 0x32);
    switch (align) {
    case 2:
      y = y - (h / 2);
      break;
    case 32:
      y = y - h;
      break;
    default:
      break;
    }

    // The offsets here come from the hub's measurements, even when the platform font ends up
    // drawing the text.
    if (hub.scoreCounter.font < 0) {
      // Texts drawn via platform graphics.
      drawString(-1, s, x, y, 20);

      return;
    }

    hub.scoreCounter.counter.drawString(g, x, y, s);
  }

  public static final void loadDataFiles() {
    FileNames.load();

    DataReader reader;
    String path;
    for (int i = 0; i < FileNames.names.length; i++) {
      // A name "Map" opens "/d__map.bin". Each stream is closed without being read, and a null
      // reader is skipped.
      path = "/d__".concat(FileNames.names[i].toLowerCase()).concat(".bin");
      reader = Platform.openResourceStream(path);
      if (reader != null) {
        reader.close();
      }
    }
  }
}
