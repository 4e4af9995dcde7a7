/*
 * Builds a fresh lookup table from condition names to the rule objects that evaluate them,
 * covering element, campaign, goal, view and time conditions. Each call creates a new map, so
 * callers can change their copy without affecting others.
 */
package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ConditionRegistry {


  public static Map<String, ConditionRule2> getConditions() {
    // Case-insensitive ordering makes lookups ignore case, so "not" and "NOT" find the same entry.
    // Putting a key twice keeps only the later rule.
    Map<String, ConditionRule2> map = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);


    // Negation over one value: the result is 1 when the first value is 0 and 0 otherwise. For
    // example, [0] gives 1 and [5] gives 0.
    map.put("NOT",new ListAggregateFunction(1) {
      @Override
      public Integer aggregate(List<Integer> list) {
        return list.get(0) == 0 ? 1 : 0;
      }
    });
    map.put("ELEMENT_CURRENTLY_SHOWN", RuleEvaluator.ruleSelected());
    map.put("ELEMENT_CURRENTLY_NOT_SHOWN", RuleEvaluator.ruleNotSelected());
    map.put("ELEMENT_IS_EXISTS", RuleEvaluator.ruleCompleted());
    map.put("ELEMENT_IS_NOT_EXISTS", RuleEvaluator.ruleNotCompleted());
   map.put("ELEMENT_WAS_INTERACTED", RuleEvaluator.ruleSkipped());
    map.put("ELEMENT_WAS_NOT_INTERACTED", RuleEvaluator.ruleNotSkipped());
    map.put("ELEMENT_IS_INTERACTED", RuleEvaluator.ruleRecentTrigger());
    map.put("ELEMENT_WAS_SHOWN", RuleEvaluator.ruleLocked());
    map.put("ELEMENT_WAS_NOT_SHOWN", RuleEvaluator.ruleNotLocked());


    map.put("CAMPAIGN_WAS_SHOWN_IN_SESSION", ConditionRule.createSeenIdRule());
    map.put("CAMPAIGN_WAS_NOT_SHOWN_IN_SESSION", ConditionRule.createNotSeenIdRule());
    map.put("CAMPAIGN_WAS_SHOWN_IN_PREVIOUS_SESSION", ConditionRule.createSeenRule());
    map.put("CAMPAIGN_WAS_NOT_SHOWN_IN_PREVIOUS_SESSION", ConditionRule.createNotSeenRule());
    map.put("CAMPAIGN_WAS_INTERACTED_IN_SESSION", ConditionRule.createMatchAnyRule());
    map.put("CAMPAIGN_WAS_NOT_INTERACTED_IN_SESSION", ConditionRule.createExcludeAnyRule());
    map.put("CAMPAIGN_WAS_INTERACTED_IN_PREVIOUS_SESSION", ConditionRule.createMatchAllRule());
    map.put("CAMPAIGN_WAS_NOT_INTERACTED_IN_PREVIOUS_SESSION", ConditionRule.createExcludeAllRule());

    map.put("GOAL_REACHED", ValueComparisonFunction.create());

    // Each "!" key is registered with its own factory instead of wrapping its positive twin in
    // NOT.
    map.put("VISITED_VIEW", StepCheck.createSavedCheck());
    map.put("!VISITED_VIEW", StepCheck.createPendingCheck());
    map.put("VIEW", StepCheck.createDoneCheck());
    map.put("!VIEW", StepCheck.createNotDoneCheck());

    map.put("SCHEDULE", TimeRule.createRangeRule());
    map.put("TIME_METRIC", TimeRule.createWeeklyRule());

    return map;
  }
}
