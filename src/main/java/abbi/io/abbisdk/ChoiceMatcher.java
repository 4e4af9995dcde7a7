/*
 * Maps a yes or no answer to the next step index stored under "yes" or "no" in a PromotionStep's
 * next-step map, returning -1 when the map or that key is missing.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;

public class ChoiceMatcher implements StepResult {
    public boolean expectYes;
    public PromotionStep element;

    public ChoiceMatcher(PromotionStep element, boolean expectYes) {
        this.expectYes = expectYes;
        this.element = element;
    }

    public int getChoiceIndex() {
        if (element.getNextStepMap() != null) {
            Integer choice = this.element.getNextStepMap().get(expectYes ? "yes" : "no");
            if (choice != null) {
                return choice;
            }
        }

        return -1;
    }
}
