package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 * It's responsible for evaluating promotion expressions on the client side.
 */
public class PromotionEvaluator {
  public static volatile PromotionEvaluator instance;
  public static final Object lock = new Object();

  public ConfigData context;

  public static PromotionEvaluator getInstance() {
    if (instance == null) { // check without synchronization for performance
      synchronized (lock) { // synchronize for safety
        if (instance == null) { // double-check again
          instance = new PromotionEvaluator();
        }
      }
    }

    return instance;
  }

  /**
   * Assign promotion context
   *
   * @param context promotion context
   */
  public void setContext(ConfigData context) {
    this.context = context;
  }

  /**
   * Store the promotion data for the given promo id
   *
   * @param promoId promotion id
   * @param context promotion data
   */
  public final void updatePromotionContext(String promoId, JSONObject context) {
    try {
      if (this.context != null) {
        this.context.setPromotionData(promoId, context);
      }
    } catch (Exception e) {
      WalkMeLog.error(
          WalkMeLog.LogCategory.SEGMENTATION, "setPromotionContextJsonObject() failed " + e.getMessage());
    }
  }

  /**
   * @param promoId promotion whose filter expression is evaluated
   * @return true if the filter has no expression or the expression passes
   */
  public boolean evalPromotionFilter(String promoId) {
    try {
      WalkMeLog.verbose(WalkMeLog.LogCategory.SEGMENTATION, "Eval promotion expression: " + promoId);
      JSONObject jsonObject = getPromotionContextJsonObject(promoId);
      // getPromotionContextJsonObject returns an empty object rather than null when loading
      // fails, so this branch is also taken then; a missing "filter" makes filterJson null, and
      // the outer catch returns false.
      if (jsonObject != null) {
        JSONObject filterJson = jsonObject.optJSONObject("filter");
        String expressionNew = filterJson.optString("expression", null);
        if (TextUtils.isEmpty(expressionNew)) {
          return true;
        }

        EvalRules.EvalResult evalResult = ExpressionEvaluator2.evaluate(expressionNew);
        try {
          // The rewritten expression is stored back so later evaluations of this promo use it.
          if (evalResult.isReplaced()) {
            filterJson.put("expression", evalResult.getExpression());
            jsonObject.put("filter", filterJson);
            updatePromotionContext(promoId, jsonObject);
          }
        } catch (Exception e) {
          WalkMeLog.error("failed to update the expression " + e.getMessage());
        }

        return evalResult.getValue();
      } else {
        WalkMeLog.error(WalkMeLog.LogCategory.SEGMENTATION, "failed to eval promotion: promoId is empty");
      }
    } catch (Exception e) {
      WalkMeLog.error(WalkMeLog.LogCategory.SEGMENTATION, "evalPromotionFilter() error: %s", e.getMessage());
    }
    // Any error or missing context makes the filter fail rather than pass.
    return false;
  }

  public final JSONObject getPromotionContextJsonObject(String promoId) {
    try {
      // With no context set, it is rebuilt once from the stored preference string; a missing or
      // malformed value throws and an empty object is returned.
      if (context == null) {
        String contextString =
            (String) AbbiPreferenceStore.getInstance()
                .getUserValue(AbbiPreferenceStore.SDK_PACKAGE, "abbi.io.local_notifications.ctx");
        JSONObject jsonObject = new JSONObject(contextString);
        context = new ConfigData(jsonObject);
      }

      return context.getPromotionData(promoId);
    } catch (Exception e) {
      WalkMeLog.error(WalkMeLog.LogCategory.SEGMENTATION, "getPromotionContextJsonObject() error: %s", e.getMessage());
    }
    return new JSONObject();
  }

  public String parsedStepExpression(String expression) {
    try {
      WalkMeLog.verbose(WalkMeLog.LogCategory.SEGMENTATION, "Eval promotion expression");
      // APP conditions are replaced with true only in web state; otherwise the expression is
      // returned as given.
      if (SdkStateManager.getInstance().isWebState()) {
        expression = resolveAppConditions(expression);
      }

    } catch (Exception e) {
      WalkMeLog.error(WalkMeLog.LogCategory.SEGMENTATION, "parsedStepExpression() error: %s", e.getMessage());
    }

    return expression;
  }

  public static String resolveAppConditions(String expressionNew) {
    final String original = expressionNew;
    try {

      // Each loop pass rewrites only the leftmost APP_PUBLIC(...) comparison to true, so the
      // number of finds on the starting text sets how many get replaced.
      if (expressionNew.contains("APP_PUBLIC")) {
        Pattern p = Pattern.compile("APP_PUBLIC\\(([^\\s]+)\\)\\s+(!=|==)\\s+'(.*?)'");
        Matcher matcher = p.matcher(expressionNew);
        while (matcher.find()) {
          expressionNew = expressionNew.replaceFirst("APP_PUBLIC\\(([^\\s]+)\\)\\s+(!=|==)\\s+'(.*?)'", "true");
        }
      }

      // APP conditions are matched against the original expression
      if (original.contains("APP")) {
        Pattern p = Pattern.compile("APP\\(([^\\s]+)\\)\\s+(!=|==)\\s+'(.*?)'");
        Matcher matcher = p.matcher(original);
        while (matcher.find()) {
          expressionNew = expressionNew.replaceFirst("APP\\(([^\\s]+)\\)\\s+(!=|==)\\s+'(.*?)'", "true");
        }
      }

      // Replace goal count conditions with true
      if (expressionNew.contains("GOAL_COUNT")) {
        // The value group ([^\s]*[0-9]) stays within one token and ends at its last digit, so a
        // match does not run into the conditions that follow.
        Pattern p =
            Pattern.compile("GOAL_COUNT\\((.*?)\\)\\s+(>|<|==)\\s+([^\\s]*[0-9])");
        Matcher matcher = p.matcher(expressionNew.trim());
        while (matcher.find()) {
          expressionNew =
              expressionNew.replaceFirst(
                  "GOAL_COUNT\\((.*?)\\)\\s+(>|<|==)\\s+([^\\s]*[0-9])", "true");
        }
      }

    } catch (Exception e) {
      WalkMeLog.error(WalkMeLog.LogCategory.SEGMENTATION, e.getMessage());
    }
    return expressionNew;
  }
}
