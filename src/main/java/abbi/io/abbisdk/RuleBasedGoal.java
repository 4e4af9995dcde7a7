/*
 * A goal read from JSON that adds an expression string and an attributes object to Goal. It also
 * keeps a satisfied flag that callers set, which starts as false.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class RuleBasedGoal extends Goal{
    public boolean satisfied = false;
    public String expression ;
    public JSONObject attributes;

    public RuleBasedGoal(JSONObject json) {
        super(json);

        try {
            expression = json.optString("expression");
            // optJSONObject yields null when the key is missing or does not hold an object.
            attributes = json.optJSONObject("attributes");
        } catch (Exception ex) {
            WalkMeLog.error("WMRuleBasedGoalObject " + ex.getMessage());
        }
    }

    public void setSatisfied(boolean satisfied) {
        this.satisfied = satisfied;
    }

    public void setExpression(String expression) {
        this.expression = expression;
    }

    public boolean isSatisfied() {
        return satisfied;
    }

    public String getExpression() {
        return expression;
    }
    public JSONObject getAttributes(){return  this.attributes;}

}
