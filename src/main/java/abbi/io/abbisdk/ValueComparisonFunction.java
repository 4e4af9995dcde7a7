/*
 * Evaluates a goal-count rule. create() returns a variant whose defaultValue decodes the first
 * rule item's name as Base64 JSON, counts matching goals through GoalsManager and compares that
 * count with a threshold using the operator named in the JSON. That method returns 0 when
 * decoding, parsing or the operator lookup fails. aggregate ignores its values and returns 0.
 */
package abbi.io.abbisdk;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ValueComparisonFunction extends ListAggregateFunction {

    public ValueComparisonFunction() {
        super(1);
    }

    public static ValueComparisonFunction create() {
        return new ValueComparisonFunction() {
            @Override
            public boolean isExclusive() {
                return true;
            }

            @Override
            public Integer defaultValue(List<EvalRules.RuleItem> items) {
                try {
                    // An empty list makes get(0) throw; the catch below logs it and the method
                    // returns 0.
                    String xt = items.get(0).getName();
                    String cloudValue;
                    if (xt != null) {
                        JSONObject target = ViewHelper.decodeBase64Json(xt);
                        if (target != null) {
                            String goalName = target.optString("name"),
                                    sessionId = target.optString("session"),
                                    valueOperator = target.optString("operator");

                            JSONArray attributes = target.optJSONArray("attributes");
                            int count;
                            // Only the first entry of attributes is used, with its key, operator
                            // and value. Without an attributes array, goals are counted with no
                            // attribute filter.
                            if (attributes != null) {
                                JSONObject attrObj = (JSONObject) attributes.get(0);
                                count = GoalsManager.getInstance().countValidGoalAtts(goalName, sessionId, attrObj.optString("key"), attrObj.optString("operator"), attrObj.optString("value"));
                            } else
                                count = GoalsManager.getInstance().countValidGoalAtts(goalName, sessionId, null, null, null);

                            cloudValue = target.optString("value");
                            // value must be an integer string; "" or "3.5" throws, is logged, and
                            // yields 0. Re-stringifying normalises it, so "007" is compared as
                            // "7".
                            int cloudIntValue = Integer.parseInt(cloudValue);
                            if (EvalRules.operators.containsKey(valueOperator)) {
                                // The threshold goes first and the actual count second, as
                                // apply(threshold, count).
                                return EvalRules.operators.get(valueOperator).apply(String.valueOf(cloudIntValue), String.valueOf(count));
                            }
                        }
                    }
                } catch (Exception e) {
                    WalkMeLog.error(e.getMessage());
                }
                // Also reached when the name is null, the decoded JSON is null or the operator is
                // not registered.
                return 0;
            }

            @Override
            public boolean isOptional() {
                return true;
            }
        };
    }


    @Override
    public Integer aggregate(List<Integer> values) {
        return 0;
    }


}
