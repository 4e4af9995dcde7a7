/*
 * Four factory checks each decide a 0 or 1 value in defaultValue from the name of the first rule
 * item, asking AnalyticsManager whether that step is in view or has repeated. The saved and
 * pending checks return 1 outright while SdkStateManager reports web state. An empty source list,
 * a null name or a thrown exception gives 0. aggregate returns 0 for any values, and isOptional
 * and isExclusive both report true.
 */
package abbi.io.abbisdk;

import java.util.List;

public class StepCheck extends ListAggregateFunction {
    public StepCheck() {
        // Passes 1 to the base constructor; the second form also passes the given default value.
        super(1);
    }
    public StepCheck(int defaultValue) {
        super(1, defaultValue);
    }

    /**
     * Gives 1 when the first source's step is not in view, the reverse of createDoneCheck.
     */
    public static StepCheck createNotDoneCheck() {
        return new StepCheck() {
            @Override
            public Integer defaultValue(List<EvalRules.RuleItem> sources) {
                try
                {
                    String step = sources.size() > 0 ? sources.get(0).getName() : null;
                    return (step != null && !AnalyticsManager.getInstance().isInView(step)) ? 1 : 0;
                }
                catch(Exception e)
                {
                    WalkMeLog.error(e.getMessage());
                }
                return 0;
            }
        };
    }

    /**
     * Built with default 1; it returns 1 in web state or when the step's view has repeated.
     */
    public static StepCheck createSavedCheck() {
        return new StepCheck(1) {
            @Override
            public Integer defaultValue(List<EvalRules.RuleItem> sources) {
                if(SdkStateManager.getInstance().isWebState()) {
                    return 1;
                }

                try
                {
                    String step = sources.size() > 0 ? sources.get(0).getName() : null;
                    return (step != null && AnalyticsManager.getInstance().isViewRepeated(step)) ? 1 : 0;
                }
                catch(Exception e)
                {
                    WalkMeLog.error(e.getMessage());
                }
                return 0;
            }
        };
    }

    public static StepCheck createDoneCheck() {
        return new StepCheck() {
            @Override
            public Integer defaultValue(List<EvalRules.RuleItem> sources) {
                try
                {
                    String step = sources.size() > 0 ? sources.get(0).getName() : null;
                    return (step != null && AnalyticsManager.getInstance().isInView(step)) ? 1 : 0;
                }
                catch(Exception e)
                {
                    WalkMeLog.error(e.getMessage());
                }
                return 0;
            }
        };
    }

    /**
     * Built with default 0; it returns 1 in web state, and otherwise only when the step's view has
     * not repeated, the reverse of createSavedCheck outside web state.
     */
    public static StepCheck createPendingCheck() {
        return new StepCheck(0) {
            @Override
            public Integer defaultValue(List<EvalRules.RuleItem> sources) {
                if(SdkStateManager.getInstance().isWebState()) {
                    return 1;
                }

                try
                {
                    String step = sources.size() > 0 ? sources.get(0).getName() : null;
                    return (step != null && !AnalyticsManager.getInstance().isViewRepeated(step)) ? 1 : 0;
                }
                catch(Exception e)
                {
                    WalkMeLog.error(e.getMessage());
                }
                return 0;
            }
        };
    }

    @Override
    public boolean isOptional()
    {
        return true;
    }

    @Override
    public boolean isExclusive()
    {
        return true;
    }

    @Override
    public Integer aggregate(List<Integer> values) {
        return 0;
    }
}
