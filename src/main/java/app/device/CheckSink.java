package app.device;

/**
 * Implemented by the library's caller: receives every finding of a check.
 */
public interface CheckSink {

    /**
     * @param strict true when the finding came through reportStrict
     */
    void onFinding(String reason, String detail, boolean strict);
}
