/*
 * Application-type flags, each constant pairing a readable name with an integer value; the value,
 * not the name, is what ABBI.start applies as a command flag.
 */
package abbi.io.abbisdk;

/**
 * Application type flags
 */
public enum ABBIFlags {
    /**
     * Hybrid application type
     */
    ABBI_APP_HYBRID("ABBI_APP_HYBRID", 1578);

    private final String mFlagName;
    private final int mFlagValue;

    ABBIFlags(String flagName, int value) {
        this.mFlagName = flagName;
        this.mFlagValue = value;
    }

    public String getFlagName() {
        return mFlagName;
    }

    public int getValue() {
        return mFlagValue;
    }
}
