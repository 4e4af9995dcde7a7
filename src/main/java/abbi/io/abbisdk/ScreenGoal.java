/*
 * Row model with a title, a subtitle, a goal type and an enabled flag, plus static builders that
 * turn step elements, API goals and rule goals into lists of rows. Each builder catches any
 * exception, logs it and returns the rows built up to that point.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.List;

public class ScreenGoal {
    public String title;
    /**
     * Subtitle and goal type default to "", so rows whose source lacks them hold an empty string,
     * while title stays null.
     */
    public String subtitle = "";
    public String goalType = "";
    public boolean enabled;

    /**
     * Maps id to title and name to subtitle, skipping null values, and creates every row disabled.
     * A null list throws inside the try and yields an empty list.
     */
    public static List<ElementHolder> buildFromSteps(List<ElementInfo2> objects) {
        List<ElementHolder> list = new ArrayList<>();
        try {
            for (int i = 0; i < objects.size(); i++) {
                ElementInfo2 del = objects.get(i);
                ElementHolder screensModel = new ElementHolder(del);
                String name = del.getName();
                if (name != null) {
                    screensModel.setSubtitle(name);
                }
                String id = del.getId();
                if (id != null) {
                    screensModel.setTitle(id);
                }
                screensModel.setEnabled(false);
                list.add(screensModel);
            }
        } catch (Exception e) {
            WalkMeLog.error(e.toString());
        }
        return list;
    }

    public static List<ScreenGoal> buildFromApiGoals(List<Goal> del) {
        List<ScreenGoal> list = new ArrayList<>();
        try {
            // A null or empty list yields an empty result.
            if (del != null && del.size() != 0) {
                for (int i = 0; i < del.size(); i++) {
                    Goal delegate = del.get(i);
                    ScreenGoal elementState = new ScreenGoal();
                    elementState.setTitle(delegate.getItemId());
                    elementState.setSubtitle(delegate.getGoalId());
                    // Only a label exactly equal to "RBG" (case-sensitive) gives "Rule Based
                    // Goal"; any other label, including null, gives "API Goal".
                    elementState.setGoalType(
                            delegate.getLabel() != null && delegate.getLabel().equals("RBG") ?
                                    "Rule Based Goal" : "API Goal");
                    // This builder copies the goal's enabled flag; the other two builders always
                    // create disabled rows.
                    elementState.setEnabled(delegate.isEnabled());
                    list.add(elementState);
                }
            }
        } catch (Exception e) {
            WalkMeLog.error("Can't add screensObject object from JSON - " + e.getMessage());
        }
        return list;
    }

    public static List<ScreenGoal> buildFromRuleGoals(List<StringTriplet> del) {
        List<ScreenGoal> list = new ArrayList<>();
        try {
            if (del != null && del.size() != 0) {
                for (int i = 0; i < del.size(); i++) {
                    StringTriplet ruleGoal = del.get(i);
                    ScreenGoal screensModel = new ScreenGoal();
                    // Maps value to title, name to subtitle and description to goal type; null
                    // fields keep the defaults.
                    String value = ruleGoal.getValue();
                    if (value != null) {
                        screensModel.setTitle(value);
                    }
                    String subtitle = ruleGoal.getName();
                    if (subtitle != null) {
                        screensModel.setSubtitle(subtitle);
                    }
                    String type = ruleGoal.getDescription();
                    if (type != null) {
                        screensModel.setGoalType(type);
                    }
                    screensModel.setEnabled(false);
                    list.add(screensModel);
                }
            }
        } catch (Exception e) {
            WalkMeLog.error("Can't add screensObject object from JSON - " + e.getMessage());
        }
        return list;
    }

    public String getGoalType() {
        return goalType;
    }

    public void setGoalType(String type) {
        this.goalType = type;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
