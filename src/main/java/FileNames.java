/**
 * Names of the language packs shipped as /d__<name>.bin.
 */
public final class FileNames {
    public static String[] names;

    public static final void load() {
        names = new String[] { "EN" };
    }
}
