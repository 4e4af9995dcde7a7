/*
 * Builds the condition rules used when evaluating promotion filters. Each factory returns an
 * anonymous ConditionRule whose defaultValue reads its arguments from the names of the child
 * RuleItems and answers 1 for true and 0 for false. Every rule first returns 1 while
 * SdkStateManager reports web state, which skips its own check. The four CTA rules parse a
 * bracketed id list from the second child and look up "currentId,id" keys in CtaTracker, against
 * either the previous session or the current one. The four seen rules ask AnalyticsManager about a
 * promotion name or a start time taken from the first child.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.List;

public class ConditionRule extends ListAggregateFunction {
    public ConditionRule(int argCount, int expression) {
        super(argCount, expression);
    }

    /**
     * Yields 1 when at least one listed id was triggered in the previous session together with the
     * first child's id, and 0 otherwise; an empty name on either child also gives 0.
     */
    public static ConditionRule createMatchAllRule() {
        return new ConditionRule(2, 2) {
            @Override
            public Integer defaultValue(List<EvalRules.RuleItem> children) {
                if (SdkStateManager.getInstance().isWebState()) {
                    return 1;
                }

                // Both children are read by index, so the list must hold at least two items or get
                // throws.
                String currentId = children.get(0).getName();
                String nest = children.get(1).getName();

                if (!TextUtils.isEmpty(nest) && !TextUtils.isEmpty(currentId)) {
                    // Takes the text between the first '[' and the last ']'. For example,
                    // "ids[a,b]" gives "a,b", which splits into "a" and "b" and is checked as the
                    // keys "cur,a" then "cur,b". A name with no closing bracket makes substring
                    // throw.
                    String array = nest.substring(nest.indexOf('[') + 1, nest.lastIndexOf(']'));
                    String[] ids = array.split(",");

                    for (String id : ids) {
                        // Empty entries, such as the one a trailing comma leaves, are skipped, and
                        // the first hit returns at once.
                        if (!TextUtils.isEmpty(id) && CtaTracker.getInstance().isTriggeredPreviousSession(String.format("%s,%s", currentId, id))) {
                            return 1;
                        }
                    }
                }
                return 0;
            }
        };
    }

    /**
     * Parses the list the same way as the match-all rule but checks the current session: 1 on the
     * first triggered key, 0 if none is found.
     */
    public static ConditionRule createMatchAnyRule() {
        return new ConditionRule(2, 1) {
            @Override
            public Integer defaultValue(List<EvalRules.RuleItem> children) {
                if (SdkStateManager.getInstance().isWebState()) {
                    return 1;
                }

                String currentId = children.get(0).getName();
                String nest = children.get(1).getName();

                if (!TextUtils.isEmpty(nest) && !TextUtils.isEmpty(currentId)) {
                    String array = nest.substring(nest.indexOf('[') + 1, nest.lastIndexOf(']'));
                    String[] ids = array.split(",");

                    for (String id : ids) {
                        if (!TextUtils.isEmpty(id)) {
                            if (CtaTracker.getInstance().isTriggeredCurrentSession(String.format("%s,%s", currentId, id))) {
                                return 1;
                            }
                            continue;
                        }
                    }
                }
                return 0;
            }
        };
    }

    /**
     * Inverse of the match-all check: gives 1 only when no listed id was triggered in the previous
     * session.
     */
    public static ConditionRule createExcludeAllRule() {
        return new ConditionRule(2, 2) {
            @Override
            public Integer defaultValue(List<EvalRules.RuleItem> children) {
                if (SdkStateManager.getInstance().isWebState()) {
                    return 1;
                }

                String currentId = children.get(0).getName();
                String nest = children.get(1).getName();

                if (!TextUtils.isEmpty(nest) && !TextUtils.isEmpty(currentId)) {
                    String array = nest.substring(nest.indexOf('[') + 1, nest.lastIndexOf(']'));
                    String[] ids = array.split(",");

                    // The loop continues only for a non-empty id that was not triggered; a
                    // triggered id, and also an empty entry, returns 0 at once.
                    for (String id : ids) {
                        if (!TextUtils.isEmpty(id) && !CtaTracker.getInstance().isTriggeredPreviousSession(String.format("%s,%s", currentId, id))) {
                            continue;
                        }
                        return 0;
                    }
                }
                // Reached when either name is empty or every entry passed, so an empty id list
                // also gives 1.
                return 1;
            }
        };
    }

    /**
     * Same as the exclude-all rule, but checked against the current session.
     */
    public static ConditionRule createExcludeAnyRule() {
        return new ConditionRule(2, 0) {
            @Override
            public Integer defaultValue(List<EvalRules.RuleItem> children) {
                if (SdkStateManager.getInstance().isWebState()) {
                    return 1;
                }

                String currentId = children.get(0).getName();
                String nest = children.get(1).getName();

                if (!TextUtils.isEmpty(nest) && !TextUtils.isEmpty(currentId)) {
                    String array = nest.substring(nest.indexOf('[') + 1, nest.lastIndexOf(']'));
                    String[] ids = array.split(",");

                    for (String id : ids) {
                        if (!TextUtils.isEmpty(id) && !CtaTracker.getInstance().isTriggeredCurrentSession(String.format("%s,%s", currentId, id))) {
                            continue;
                        }
                        return 0;
                    }
                }
                return 1;
            }
        };
    }

    /**
     * Gives 0 when isPromoUnseen reports true for the first child's name and 1 when it reports
     * false; a missing child or name gives 0.
     */
    public static ConditionRule createNotSeenRule() {
        return new ConditionRule(1, 2) {
            @Override
            public Integer defaultValue(List<EvalRules.RuleItem> children) {
                if (SdkStateManager.getInstance().isWebState()) {
                    return 1;
                }

                if (children.size() > 0 && children.get(0) != null && children.get(0).getName() != null) {
                    return AnalyticsManager.getInstance().isPromoUnseen(children.get(0).getName()) ? 0 : 1;
                }
                return 0;
            }
        };
    }

    /**
     * The first child's name is parsed as a long start time; hasSeenPromoSince returning true
     * gives 0, and false gives 1.
     */
    public static ConditionRule createNotSeenIdRule() {
        return new ConditionRule(1, 0) {
            @Override
            public Integer defaultValue(List<EvalRules.RuleItem> children) {

                if (SdkStateManager.getInstance().isWebState()) {
                    return 1;
                }

                if (children.size() > 0 && children.get(0) != null && children.get(0).getName() != null) {
                    // A name that is not a decimal long makes parseLong throw
                    // NumberFormatException.
                    long startTime = Long.parseLong(children.get(0).getName());
                    boolean hasSeen = AnalyticsManager.getInstance().hasSeenPromoSince(startTime);
                    return hasSeen ? 0 : 1;
                }
                return 0;
            }
        };
    }

    /**
     * Mirror of the not-seen rule: 1 when isPromoUnseen reports true, otherwise 0.
     */
    public static ConditionRule createSeenRule() {
        return new ConditionRule(1, 2) {
            @Override
            public Integer defaultValue(List<EvalRules.RuleItem> children) {
                if (SdkStateManager.getInstance().isWebState()) {
                    return 1;
                }

                if (children.size() > 0 && children.get(0) != null && children.get(0).getName() != null) {
                    return AnalyticsManager.getInstance().isPromoUnseen(children.get(0).getName()) ? 1 : 0;
                }
                return 0;
            }
        };
    }

    /**
     * Mirror of the not-seen-id rule: 1 when hasSeenPromoSince reports true for the parsed time,
     * otherwise 0.
     */
    public static ConditionRule createSeenIdRule() {
        return new ConditionRule(1, 1) {
            @Override
            public Integer defaultValue(List<EvalRules.RuleItem> children) {
                if (SdkStateManager.getInstance().isWebState()) {
                    return 1;
                }

                if (children.size() > 0 && children.get(0) != null && children.get(0).getName() != null) {
                    long startTime = Long.parseLong(children.get(0).getName());
                    return AnalyticsManager.getInstance().hasSeenPromoSince(startTime) ? 1 : 0;
                }
                return 0;
            }
        };
    }


    /**
     * Every rule built by these factories reports itself exclusive.
     */
    @Override
    public boolean isExclusive() {
        return true;
    }

    /**
     * Ignores the list, so aggregating any input, empty or not, gives 0.
     */
    @Override
    public Integer aggregate(List<Integer> list) {
        return 0;
    }


}
