/*
 * Maps the numeric trigger codes -1 and 1 to constants. getLabel names only STATIC, so TRIGGER_API
 * reports Unknown.
 */
package abbi.io.abbisdk.model;

public enum PromotionTrigger {
    TRIGGER_API (-1),
    STATIC (1);

    public final int value;

    PromotionTrigger(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }

    public String getLabel() {
        if (value == STATIC.getValue()) {
            return "Static";
        } else {
            return "Unknown";
        }
    }
}
