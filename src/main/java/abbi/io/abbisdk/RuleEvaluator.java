/*
 * Builds rule checks that each answer 1 or 0 about one element's state. Every factory returns an
 * anonymous subclass whose defaultValue takes the name of the first rule item, looks it up through
 * lookupRule in the ElementStateManager singleton and tests one flag (selected, completed, recent
 * trigger, skipped or locked) or its negation. Negated checks answer 1 when the element is unknown
 * or the lookup fails; positive checks answer 0. The skip and lock checks answer 1 outright
 * whenever SdkStateManager reports web state.
 */
package abbi.io.abbisdk;

import java.util.List;

public class RuleEvaluator extends ListAggregateFunction {

    public RuleEvaluator() {
        // Both constructors pass 1 as the first superclass argument; the second also passes an
        // explicit default result.
        super(1);
    }

    public RuleEvaluator(int defaultResult) {
        super(1, defaultResult);
    }

    /**
     * The result may be null; every check below treats null as the flag not being set.
     */
    public ElementState lookupRule(String id) {
        return ElementStateManager.getInstance().getElement(id);
    }

    @Override
    public Integer aggregate(List<Integer> values) {
        // Ignores its input and always gives 0.
        return 0;
    }

    @Override
    public boolean isExclusive() {
        return true;
    }

    public static RuleEvaluator ruleNotSelected() {
        return new RuleEvaluator() {
            @Override
            public Integer defaultValue(List<EvalRules.RuleItem> objectsToCheck) {
                try {
                    // Only the first item is examined; an empty list, a null first item or a null
                    // name goes to the fallback, and a null list throws inside the try, is logged
                    // and also reaches it.
                    if (objectsToCheck.size() > 0 && objectsToCheck.get(0) != null && objectsToCheck.get(0).getName() != null) {
                        ElementState elementState = lookupRule(objectsToCheck.get(0).getName());
                        // A missing or unselected element gives 1; a selected one gives 0.
                        return elementState == null || !elementState.isSelected() ? 1 : 0;
                    }

                } catch (Exception ex) {
                    WalkMeLog.error(ex.getMessage());
                }
                // The fallback treats an unreadable element as not selected.
                return 1;
            }
        };
    }

    public static RuleEvaluator ruleSelected() {
        return new RuleEvaluator() {
            @Override
            public Integer defaultValue(List<EvalRules.RuleItem> objectsToCheck) {
                try {
                    // Same guard as above; other items in the list never affect the result.
                    if (objectsToCheck.size() > 0 && objectsToCheck.get(0) != null && objectsToCheck.get(0).getName() != null) {
                        ElementState elementState = lookupRule(objectsToCheck.get(0).getName());
                        return elementState != null && elementState.isSelected() ? 1 : 0;
                    }

                } catch (Exception ex) {
                    WalkMeLog.error(ex.getMessage());
                }
                // Without a readable element the positive check fails.
                return 0;
            }
        };
    }

    public static RuleEvaluator ruleCompleted() {
        return new RuleEvaluator() {
            @Override
            public Integer defaultValue(List<EvalRules.RuleItem> objectsToCheck) {
                try {
                    if (objectsToCheck.size() > 0 && objectsToCheck.get(0) != null && objectsToCheck.get(0).getName() != null) {
                        ElementState elementState = lookupRule(objectsToCheck.get(0).getName());
                        // Completion is read fresh from the element state on each call.
                        return elementState != null && elementState.isCompleted() ? 1 : 0;
                    }

                } catch (Exception ex) {
                    WalkMeLog.error(ex.getMessage());
                }
                return 0;
            }
        };
    }

    public static RuleEvaluator ruleRecentTrigger() {
        return new RuleEvaluator() {
            @Override
            public Integer defaultValue(List<EvalRules.RuleItem> objectsToCheck) {
                try {
                    if (objectsToCheck.size() > 0 && objectsToCheck.get(0) != null && objectsToCheck.get(0).getName() != null) {
                        ElementState elementState = lookupRule(objectsToCheck.get(0).getName());
                        // The answer is whatever consumeRecentTrigger returns on this evaluation;
                        // nothing is cached here.
                        return elementState != null && elementState.consumeRecentTrigger() ? 1 : 0;
                    }

                } catch (Exception ex) {
                    WalkMeLog.error(ex.getMessage());
                }
                return 0;
            }
        };
    }

    public static RuleEvaluator ruleNotCompleted() {
        return new RuleEvaluator() {
            @Override
            public Integer defaultValue(List<EvalRules.RuleItem> objectsToCheck) {
                try {
                    if (objectsToCheck.size() > 0 && objectsToCheck.get(0) != null && objectsToCheck.get(0).getName() != null) {
                        ElementState elementState = lookupRule(objectsToCheck.get(0).getName());
                        // An unknown element counts as not completed, as does the fallback below.
                        return elementState == null || !elementState.isCompleted() ? 1 : 0;
                    }

                } catch (Exception ex) {
                    WalkMeLog.error(ex.getMessage());
                }
                return 1;
            }
        };
    }

    public static RuleEvaluator ruleSkipped() {
        // Passes 1 as the default result; ruleNotSkipped and ruleNotLocked pass 0, ruleLocked
        // passes 1.
        return new RuleEvaluator(1) {
            @Override
            public Integer defaultValue(List<EvalRules.RuleItem> objectsToCheck) {
                // Checked before the try and before any lookup, so web state gives 1 even for the
                // positive skipped check.
                if (SdkStateManager.getInstance().isWebState()) {
                    return  1;
                }
                try {
                    if (objectsToCheck.size() > 0 && objectsToCheck.get(0) != null && objectsToCheck.get(0).getName() != null) {
                        ElementState elementState = lookupRule(objectsToCheck.get(0).getName());
                        return elementState != null && elementState.isSkipped() ? 1 : 0;
                    }

                } catch (Exception ex) {
                    WalkMeLog.error(ex.getMessage());
                }
                return 0;
            }
        };
    }

    public static RuleEvaluator ruleNotSkipped() {
        return new RuleEvaluator(0) {
            @Override
            public Integer defaultValue(List<EvalRules.RuleItem> objectsToCheck) {
                if (SdkStateManager.getInstance().isWebState()) {
                    return  1;
                }
                try {
                    if (objectsToCheck.size() > 0 && objectsToCheck.get(0) != null && objectsToCheck.get(0).getName() != null) {
                        ElementState elementState = lookupRule(objectsToCheck.get(0).getName());
                        // For example a skipped element gives 0, an unknown one gives 1.
                        return elementState == null || !elementState.isSkipped() ? 1 : 0;
                    }

                } catch (Exception ex) {
                    WalkMeLog.error(ex.getMessage());
                }
                return 1;
            }
        };
    }

    public static RuleEvaluator ruleNotLocked() {
        return new RuleEvaluator(0) {
            @Override
            public Integer defaultValue(List<EvalRules.RuleItem> objectsToCheck) {
                if (SdkStateManager.getInstance().isWebState()) {
                    // Web state makes not-locked and locked both answer 1 for the same element.
                    return  1;
                }
                try {
                    if (objectsToCheck.size() > 0 && objectsToCheck.get(0) != null && objectsToCheck.get(0).getName() != null) {
                        ElementState elementState = lookupRule(objectsToCheck.get(0).getName());
                        // A locked element gives 0; an unknown one gives 1.
                        return elementState == null || !elementState.isLocked() ? 1 : 0;
                    }

                } catch (Exception ex) {
                    WalkMeLog.error(ex.getMessage());
                }
                return 1;
            }
        };
    }

    public static RuleEvaluator ruleLocked() {
        return new RuleEvaluator(1) {
            @Override
            public Integer defaultValue(List<EvalRules.RuleItem> objectsToCheck) {
                if (SdkStateManager.getInstance().isWebState()) {
                    return  1;
                }
                try {
                    if (objectsToCheck.size() > 0 && objectsToCheck.get(0) != null && objectsToCheck.get(0).getName() != null) {
                        ElementState elementState = lookupRule(objectsToCheck.get(0).getName());
                        // Only a known, locked element gives 1 outside web state.
                        return elementState != null && elementState.isLocked() ? 1 : 0;
                    }

                } catch (Exception ex) {
                    WalkMeLog.error(ex.getMessage());
                }
                return 0;
            }
        };
    }





}
