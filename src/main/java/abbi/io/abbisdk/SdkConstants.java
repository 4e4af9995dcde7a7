package abbi.io.abbisdk;

/**
 * API_VERSION is a compile-time constant, so classes that use it hold its value and must be
 * rebuilt after a change.
 */
public class SdkConstants {
    /**
     * Sent with every request as api_ver.
     */
    public static final String API_VERSION = "1";
}
