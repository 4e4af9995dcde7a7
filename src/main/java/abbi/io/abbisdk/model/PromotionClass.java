/*
 * Enumerates promotion kinds, each carrying the key string used for cls in promotion JSON. Several
 * keys differ from the constant names: for example, PROMOTION holds PROMOTION_BUILDER and SPLIT
 * holds SWT_SPLIT.
 */
package abbi.io.abbisdk.model;

public enum PromotionClass {
    PROMOTION ("PROMOTION_BUILDER"),
    WALKTHROUGH ("WALKTHROUGH"),
    SWT ("SWT"),
    SPLIT ("SWT_SPLIT"),
    PENDING ("SWT_PENDING"),
    SURVEY ("SURVEY"),
    LAUNCHER ("LAUNCHER"),
    NATIVE_SURVEY("NATIVE_SURVEY"),
    WAIT_FOR("WAIT_FOR"),
    DATA("WM_DATA"),
    CONNECTED("SWT_CONNECTED"),
    SWT_ACTION("SWT_ACTION");

    PromotionClass(String key) {
        this.key = key;
    }


    /**
     * Matches on the key, not the constant. SURVEY and NATIVE_SURVEY both give Survey, while the
     * six kinds without a case (SPLIT, PENDING, WAIT_FOR, DATA, CONNECTED, SWT_ACTION) give an
     * empty string.
     */
    public String getDisplayName() {
        String displayName = "";

        switch (getKey()) {
            case "SWT":
                displayName = "Smart Walk-Thru";
                break;
            case "PROMOTION_BUILDER":
                displayName = "ShoutOut";
                break;
            case "WALKTHROUGH":
                displayName = "Walk-Thru";
                break;
            case "SURVEY":
                displayName = "Survey";
                break;
            case "LAUNCHER":
                displayName = "Launcher";
                break;
            case "NATIVE_SURVEY":
                displayName = "Survey";
                break;
            default:
                displayName = "";
                break;

        }

        return displayName;
    }

    public String getKey() {
        return key;
    }

    public final String key;

}
