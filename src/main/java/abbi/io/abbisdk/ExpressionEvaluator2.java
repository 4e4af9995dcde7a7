/*
 * Evaluates a segmentation expression string through one shared EvalRules instance and returns a
 * result object instead of letting exceptions escape.
 */
package abbi.io.abbisdk;

public class ExpressionEvaluator2 {
    public static final EvalRules evaluator = new EvalRules();

    public static EvalRules.EvalResult evaluate(String expressionString) {
        // Default result with value false. An empty expression turns it to true, and any
        // evaluation failure, including a null string caught by the outer block, returns this
        // default unchanged.
        EvalRules.EvalResult result = new EvalRules.EvalResult(false, "", false);
        try {
            if (expressionString.isEmpty()) {
                WalkMeLog.verbose(WalkMeLog.LogCategory.SEGMENTATION, "Expression is empty, return true");
                result.setValue(true);
            } else {
                try {

                    result = evaluator.evaluate(expressionString);

                } catch (Exception e) {
                    WalkMeLog.error(WalkMeLog.LogCategory.SEGMENTATION,"Failed to eval : " + e.getLocalizedMessage());
                }
            }
        } catch (Exception e) {
            WalkMeLog.printException(e);
            WalkMeLog.error(WalkMeLog.LogCategory.SEGMENTATION,"===ERR eval " + expressionString + " , " + e.getLocalizedMessage());
        }

        return result;
    }
}
