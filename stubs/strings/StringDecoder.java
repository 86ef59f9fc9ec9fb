package strings;

/**
 * Stand-in for the string-hiding runtime (imported as codec., decoder. and strings.StringDecoder).
 * It decodes nothing: every call hands back what it is given.
 */
public final class StringDecoder {
    private StringDecoder() {
    }

    public static int seed() {
        return 1;
    }

    public static String decode(String text, int key) {
        return text;
    }
}
