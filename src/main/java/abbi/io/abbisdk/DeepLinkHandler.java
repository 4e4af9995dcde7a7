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
            TaskExecutors.executeParallel(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (data != null) {
                            String scheme = data.getScheme();
                            // only links whose scheme carries this app's id are handled
                            if (scheme != null && scheme.contains("com.walkme")) {
                                if (scheme.contains(SdkConfig.getAppId())) {
                                    List<String> segments = data.getPathSegments();
                                    HashMap<String, Object> parameters = new HashMap<String, Object>();
                                    List<UrlQuerySanitizer.ParameterValuePair> pairs = null;
                                    if (data.getQuery() != null) {
                                        String query = intent.getDataString();
                                        UrlQuerySanitizer sanitizer = new UrlQuerySanitizer(query);
                                        pairs = sanitizer.getParameterList();
                                        for (int i = 0; i < pairs.size(); i++) {
                                            parameters.put(pairs.get(i).mParameter, pairs.get(i).mValue);
                                        }
                                    }
                                    switch (segments.get(0)) {
                                        case "restart_sdk": {
                                            Logger.info("WMDeepLink - restart_sdk");
                                            AbbiSdkCore.restartSdk(true);
                                            break;
                                        }
                                        case "set_user_attribute": {
                                            Logger.info("WMDeepLink - set_user_attribute");
                                            ABBI.setUserAttributes(parameters);
                                            break;
                                        }
                                        case "set_private_user_attribute": {
                                            Logger.info("WMDeepLink - set_private_user_attribute");
                                            ABBI.setPrivateUserAttributes(parameters);
                                            break;
                                        }
                                        case "send_goal": {
                                            Logger.info("WMDeepLink - send_goal");
                                            AbbiSdkCore.sendGoal(segments.get(1), parameters, "API");
                                            break;
                                        }
                                        case "trigger_campaign": {
                                            Logger.info("WMDeepLink - trigger_campaign");
                                            String event = segments.get(1);
                                            if (pairs == null) {
                                                ABBI.trigger(event);
                                            } else {
                                                ABBI.trigger(event, pairs.get(0).mValue);
                                            }
                                            break;
                                        }
                                        case "set_user_id": {
                                            Logger.info("WMDeepLink - set_user_id");
                                            ABBI.setUserId(segments.get(1));
                                            break;
                                        }
                                    }

                                }
                            }
                        }
                    } catch (Exception ex) {
                        Logger.error(ex.getMessage());
                    }
                }
            });

        } catch (Exception e) {
            Logger.error("Can't initialized deep link " + e);
        }
    }
}
