package app.device;

public final class StringMatcher {

    private StringMatcher() {
    }

    /**
     * True when value equals the decoded hidden string; a null value never matches.
     */
    public static boolean equal(String hidden, String value) {
        return value != null && value.equals(StringDecoder.decode(hidden));
    }
}
