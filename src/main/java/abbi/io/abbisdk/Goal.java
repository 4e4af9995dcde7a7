/*
 * Plain data holder for one goal: a goal identifier, an item identifier, a label and an enabled
 * flag, filled through setters or partly from JSON; label stays null and enabled false until set.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class Goal {

    public String goalId;
    public String itemId;
    public String label;
    public boolean enabled = false;

    public Goal() {

    }

    /**
     * Reads only "goal_id" and "id"; optString gives an empty string for a missing key, so neither
     * field ends up null.
     */
    public Goal(JSONObject json) {
        goalId = json.optString("goal_id");
        itemId = json.optString("id");
    }

    public String getGoalId() {
        return goalId;
    }

    public void setGoalId(String goalId) {
        this.goalId = goalId;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }


    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
