/*
 * Maps an incoming deep-link intent to an SDK action. handle reads the intent's URI and does all
 * parsing and dispatch in a task passed to BackgroundExecutor.executeParallel, so it returns
 * before the action runs. The URI's scheme must contain "com.walkme" and the app id. The first
 * path segment picks the action, a second segment supplies its argument where one is used, and
 * query parameters become a map. Any exception in either stage is logged and swallowed.
 */
package abbi.io.abbisdk;

import android.content.Intent;
import android.net.Uri;
import android.net.UrlQuerySanitizer;

import java.util.HashMap;
import java.util.List;

public class DeepLinkHandler {

    public static void handle(final Intent intent) {
        try {
            final Uri data = intent.getData();
            // The URI is read before the task starts; the task still reads intent.getDataString()
            // later, so the intent must not change in between.
            BackgroundExecutor.executeParallel(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (data != null) {
                            String scheme = data.getScheme();
                            // only links whose scheme carries this app's id are handled
                            if (scheme != null && scheme.contains("com.walkme")) {
                                if (scheme.contains(SdkListeners.getAppId())) {
                                    List<String> segments = data.getPathSegments();
                                    HashMap<String, Object> parameters = new HashMap<String, Object>();
                                    List<UrlQuerySanitizer.ParameterValuePair> pairs = null;
                                    // Parameters are parsed from the full data string. When a name
                                    // repeats, the map keeps the last value.
                                    if (data.getQuery() != null) {
                                        String query = intent.getDataString();
                                        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(query);
                                        pairs = sanitizer.getParameterList();
                                        for (int i = 0; i < pairs.size(); i++) {
                                            parameters.put(pairs.get(i).mParameter, pairs.get(i).mValue);
                                        }
                                    }
                                    // A URI with no path segments throws here and is only logged.
                                    // An unrecognised first segment does nothing. For example,
                                    // path /send_goal/checkout with query x=1 calls sendGoal with
                                    // "checkout", a map holding x mapped to "1", and "API".
                                    switch (segments.get(0)) {
                                        case "restart_sdk": {
                                            WalkMeLog.info("WMDeepLink - restart_sdk");
                                            SdkCore.restartSdk(true);
                                            break;
                                        }
                                        case "set_user_attribute": {
                                            WalkMeLog.info("WMDeepLink - set_user_attribute");
                                            ABBI.setUserAttributes(parameters);
                                            break;
                                        }
                                        case "set_private_user_attribute": {
                                            WalkMeLog.info("WMDeepLink - set_private_user_attribute");
                                            ABBI.setPrivateUserAttributes(parameters);
                                            break;
                                        }
                                        case "send_goal": {
                                            WalkMeLog.info("WMDeepLink - send_goal");
                                            // Needs a second path segment; without one the index
                                            // error is caught and logged.
                                            SdkCore.sendGoal(segments.get(1), parameters, "API");
                                            break;
                                        }
                                        case "trigger_campaign": {
                                            WalkMeLog.info("WMDeepLink - trigger_campaign");
                                            String event = segments.get(1);
                                            // Only the first query parameter's value is passed as
                                            // the trigger argument, and its name is ignored.
                                            if (pairs == null) {
                                                ABBI.trigger(event);
                                            } else {
                                                ABBI.trigger(event, pairs.get(0).mValue);
                                            }
                                            break;
                                        }
                                        case "set_user_id": {
                                            WalkMeLog.info("WMDeepLink - set_user_id");
                                            // The user id comes from the second path segment, not
                                            // from the query.
                                            ABBI.setUserId(segments.get(1));
                                            break;
                                        }
                                    }

                                }
                            }
                        }
                    } catch (Exception ex) {
                        WalkMeLog.error(ex.getMessage());
                    }
                }
            });

        } catch (Exception e) {
            // Reached if reading the intent fails before the task is queued, for example when the
            // intent is null.
            WalkMeLog.error("Can't initialized deep link " + e);
        }
    }
}
