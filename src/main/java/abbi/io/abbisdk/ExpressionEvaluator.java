/*
 * Turns template text into concrete values. expandTokens finds APP_PUBLIC(...), APP(...),
 * ABBI(...) and GOAL_COUNT(...) tokens and swaps each for the result of the matching evaluate
 * method. Each evaluator cuts out the argument with extractArgument, looks it up in SessionData,
 * AnalyticsManager, GoalsManager or the preference store, and formats it, with numbers and
 * booleans mostly bare and text wrapped in single quotes. Lookup failures are caught and turned
 * into "", "''" or -1 instead of being thrown. The first*Value helpers evaluate every token of one
 * kind in a single expression.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionEvaluator {

    /**
     * Appends whatever follows the last ')' in expression. Example: appendRemainder("3",
     * "ABBI(sessions_cnt)>2") gives "3>2". For a regex-matched token ending in ')', the tail is
     * empty and the value comes back unchanged.
     */
    public static String appendRemainder(String remainder, String expression) {
        return remainder + expression.substring(expression.lastIndexOf(')') + 1);
    }

    /**
     * Milliseconds since the stored end of the last session, as text. Example: now 5000 and stored
     * 2000 give "3000". A missing or empty stored value, or one that fails to parse, leaves the
     * default "0".
     */
    public static String timeSinceLastSession() {
        String timeStamp = "0";
        try {
            Long now = System.currentTimeMillis();
            String lastSessionTime = AbbiPreferenceStore.getInstance().getUserString(AbbiPreferenceStore.APP_PACKAGE, "user.last_session_end_ts");
            if (lastSessionTime != null && !lastSessionTime.isEmpty()) {
                Long lastSessionInMS = Long.parseLong(lastSessionTime);
                timeStamp = Long.toString(now - lastSessionInMS);
            }
        } catch (Exception e) {
            // nothing to do if fail
        }
        return timeStamp;
    }

    /**
     * Replaces APP_PUBLIC(...), APP(...), ABBI(...) and GOAL_COUNT(...) tokens with their values.
     */
    public static String expandTokens(String html) {
        String result = html;

        // evaluate APP_PUBLIC expression eg "APP_PUBLIC(user.funct)"
        if (html.contains("APP_PUBLIC")) {
            // The argument may hold one level of nested parentheses, so a token such as
            // APP_PUBLIC(getSharedPreferences("p","k")) matches whole instead of stopping at the
            // first ')'.
            Pattern r = Pattern.compile("APP_PUBLIC\\(((?:[^()]|\\([^()]*\\))*)\\)");

            Matcher m = r.matcher(html);
            // Matches are found in the unmodified html while replacements go into result. Each
            // match replaces the first remaining token in result, so tokens are filled left to
            // right, one per match. Dollar signs are escaped because replaceFirst treats $ in a
            // replacement as a group reference.
            while (m.find()) {
                String raw_param = m.group();
                result = result.replaceFirst("APP_PUBLIC\\(((?:[^()]|\\([^()]*\\))*)\\)", evaluateAppPublicExpression(raw_param).replace("$", "\\$"));
            }
        }

        // evaluate APP expression eg "APP(user.funct)"
        if (html.contains("APP")) {
            // "APP\\(" cannot match inside APP_PUBLIC( because of the underscore, and the lazy
            // group stops at the first ')'.
            Pattern r = Pattern.compile("APP\\((.*?)\\)");

            Matcher m = r.matcher(html);
            while (m.find()) {
                String raw_param = m.group();
                result = result.replaceFirst("APP\\((.*?)\\)", evaluateAppExpression(raw_param).replace("$", "\\$"));
            }
        }
        // evaluate ABBI expression eg "ABBI(network)"
        if (html.contains("ABBI")) {
            Pattern r = Pattern.compile("ABBI\\((.*?)\\)");

            Matcher m = r.matcher(html);
            while (m.find()) {
                String raw_param = m.group();
                result = result.replaceFirst("ABBI\\((.*?)\\)", evaluateAbbiExpression(raw_param));
            }
        }

        // evaluate GOAL_COUNT expression eg "GOAL_COUNT(funct_goal)"
        if (result.contains("GOAL_COUNT")) {
            Pattern r = Pattern.compile("GOAL_COUNT\\((.*?)\\)");


            // Unlike the blocks above, GOAL_COUNT is matched against the already expanded and
            // trimmed result, so tokens that earlier replacements put into result are evaluated
            // too.
            Matcher m = r.matcher(result.trim());
            while (m.find()) {
                String raw_param = m.group();
                result = result.replaceFirst("GOAL_COUNT\\((.*?)\\)", evaluateGoalCount(raw_param));
            }
        }

        return result;
    }

    public static String extractArgument(String mode, String expression) {
        // Expects expression to start with mode followed by '(', and returns the text up to the
        // last ')'. Example: ("ABBI", "ABBI(network)") gives "network".
        return expression.substring(mode.length() + 1, expression.lastIndexOf(')'));
    }

    /**
     * ABBI.()
     * @param expression
     * @return
     */
    public static String evaluateAbbiExpression(String expression) {
        String ret = "";

        try {
            String param = extractArgument("ABBI", expression);
            // An unknown argument matches no case and yields "".
            switch (param) {
                // Counts, durations and elapsed time are inserted bare, with any trailing text
                // kept; descriptive values are lower-cased and single-quoted.
                case "sessions_cnt":
                    ret = SessionData.getInstance().getSessionCount();
                    ret = ret == null ? "" : ret;
                    ret = appendRemainder(ret, expression);
                    break;
                case "session_duration":
                    ret = appendRemainder(String.valueOf(SessionData.getInstance().getSessionDuration()), expression);
                    break;
                case "app_was_used": // Get time from last session (time between 2 sessions
                    ret = timeSinceLastSession();
                    ret = appendRemainder(ret, expression);
                    break;
                case "time_on_screen": // Get current view duration
                    ret = appendRemainder(String.valueOf(AnalyticsManager.getInstance().getViewDuration()), expression);
                    break;
                case "is_camera_enabled":
                    // A null from any getter called without a null check throws on toLowerCase;
                    // the catch below logs it and returns "".
                    ret = "'" + SessionData.getInstance().isCameraEnabled().toLowerCase() + "'";
                    break;
                case "is_location_enabled":
                    ret = "'" + SessionData.getInstance().isLocationEnabled().toLowerCase() + "'";
                    break;
                case "is_contacts_enabled":
                    ret = "'" + SessionData.getInstance().isContactsEnabled().toLowerCase() + "'";
                    break;
                case "network":
                    ret = "'" + SessionData.getInstance().getNetworkType().toLowerCase() + "'";
                    break;
                case "device_orientation":
                    ret = "'" + SessionData.getInstance().getOrientation().toLowerCase() + "'";
                    break;
                case "appvid":
                    ret = "'" + SessionData.getInstance().getAppVersion().toLowerCase() + "'";
                    break;
                case "osid":
                    ret = "'" + SessionData.getInstance().getOsVersion().toLowerCase() + "'";
                    break;
                case "locale":
                    ret = SessionData.getInstance().getLocale();
                    ret = ret == null ? "" : ret;
                    ret = "'" + ret.toLowerCase() + "'";
                    break;
                case "did":
                    ret = SessionData.getInstance().getDeviceModel();
                    ret = ret == null ? "" : ret;
                    ret = "'" + ret.toLowerCase() + "'";
                    break;
                // language is quoted but keeps its original case.
                case "language":
                    ret = SessionData.getInstance().getLanguage();
                    ret = ret == null ? "" : ret;
                    ret = "'" + ret + "'";
                    break;
                case "accessibility":
                    ret = "'" + SessionData.getInstance().getAccessibilityState().toLowerCase() + "'";
                    break;
                case "is_push_enabled":
                    // Returned lower-cased and unquoted, unlike the other flags.
                    ret = SessionData.getInstance().isPushEnabled().toLowerCase();
                    break;
                case "is_biometric_enabled":
                    ret = "'" + SessionData.getInstance().getBiometricState().toLowerCase() + "'";
                    break;
                case "app_user_id":
                    ret = SessionData.getInstance().getAppUserId();
                    ret = ret == null ? "" : ret;
                    ret = "'" + ret.toLowerCase() + "'";
                    break;
            }
        }
        catch (Exception e) {
            WalkMeLog.error("Failed to parse ABBI Expression : " + expression + " , ERR " + e.getLocalizedMessage());
            ret = "";
        }
        return ret;
    }

    /**
     * Each ABBI token is evaluated, but only the last one's value survives the loop; an expression
     * with no token gives "".
     */
    public static String firstAbbiValue(String expression) {
        String ret = "";

        if (expression.contains("ABBI")) {
            Pattern r = Pattern.compile("ABBI\\((.*?)\\)");

            Matcher m = r.matcher(expression);
            while (m.find()) {
                String raw_param = m.group();
                ret = evaluateAbbiExpression(raw_param);
            }
        }

        return ret;
    }

    public static String evaluateAppExpression(String expression) {
        try {
            String key = extractArgument("APP", expression);
            // The key is looked up in the promotions' app values map; a missing key, an empty
            // value or any exception gives "".
            Object value = SessionData.getInstance().getPromotions().getAppValues().get(key);
            String strValue = value != null ? value.toString(): null;
            if (!TextUtils.isEmpty(strValue)) {
                // Number and Boolean values are returned bare and everything else single-quoted.
                // An empty or missing value gives "".
                return (value instanceof Number || value instanceof  Boolean) ? strValue : "'" + strValue + "'";
            }
        } catch (Exception e) {
            WalkMeLog.error(e.toString());
        }
        return "";
    }

    public static String firstAppValue(String expression) {
        String ret = "";

        if (expression.contains("APP")) {
            // [^\\s]+ allows no whitespace in the token and backtracks to the last ')' before the
            // next whitespace, so the key can contain parentheses. As in firstAbbiValue, only the
            // last match's value is returned.
            Pattern p = Pattern.compile("APP\\(([^\\s]+)\\)");

            Matcher m = p.matcher(expression);
            while (m.find()) {
                ret = evaluateAppExpression(m.group());
            }
        }

        return ret;
    }

    public static String evaluateAppPublicExpression(String expression) {
        // The extraction is not inside a try, so a malformed token throws here; lookup failures
        // inside resolvePublicValue become "''".
        String key = extractArgument("APP_PUBLIC", expression);
        return resolvePublicValue(key);
    }

    public static String firstAppPublicValue(String expression) {
        String ret = "";

        if (expression.contains("APP_PUBLIC")) {
            Pattern p = Pattern.compile("APP_PUBLIC\\(([^\\s]+)\\)");

            Matcher m = p.matcher(expression);
            while (m.find()) {
                ret = evaluateAppPublicExpression(m.group());
            }
        }

        return ret;
    }

    public static String evaluateGoalCount(String expression) {

        try {
            String key = extractArgument("GOAL_COUNT", expression);
            return appendRemainder(String.valueOf(GoalsManager.getInstance().getGoalCount(key)),expression);
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        // -1, followed by any trailing text, marks a goal count that could not be read.
        return appendRemainder(String.valueOf(-1),expression);

    }

    /**
     * Unlike evaluateAppExpression, a missing or empty value here gives the quoted empty string
     * "''" rather than "".
     */
    public static String resolvePublicValue(String expression) {
        String out = "''";

        try {

            // eg. getSharedPreferences("preferance_name","key")
            String path = expression;
            // Example: getSharedPreferences("prefs","key") gives the file "prefs" from the text
            // between '(' and ',', the key "key" from the text between ',' and ')', and the lookup
            // path "prefs.key". Any other expression is used as the path unchanged.
            if (expression.startsWith("getSharedPreferences")) {
                String filePathWithName = expression.substring(expression.indexOf('(') + 1, expression.indexOf(','));
                filePathWithName = filePathWithName.substring(filePathWithName.indexOf('"') + 1, filePathWithName.lastIndexOf('"'));
                String par = expression.substring(expression.indexOf(','), expression.indexOf(')'));
                par = par.substring(par.indexOf('"') + 1, par.lastIndexOf('"'));
                path = filePathWithName + "." + par;
            }

            Object value = SessionData.getInstance().getPromotions().get(path);
            String strValue = value != null ? value.toString(): null;
            if (!TextUtils.isEmpty(strValue)) {
                out = (value instanceof Number || value instanceof  Boolean) ? strValue : "'" + strValue + "'";
            }

        } catch (Exception e) {
            WalkMeLog.error("Failed to parse ABBI Expression : " + expression + " , ERR " + e.getLocalizedMessage());
            return "''";
        }

        WalkMeLog.debug("ABBI Expression [" + expression + "], output : [" + out + "]");

        return out;
    }

}
