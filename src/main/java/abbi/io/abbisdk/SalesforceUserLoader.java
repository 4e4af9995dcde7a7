/*
 * A task that fetches the current user's record from the Salesforce Mobile SDK through reflection,
 * so that SDK's classes are looked up only at run time. isReady reports whether a REST client can
 * be obtained. onReady builds a SOQL query for the requested keys, then on a new HandlerThread
 * creates a query request and sends it synchronously. It passes the first returned record to
 * onResult, or calls onComplete when nothing comes back or a step throws. Several lookups try a
 * descriptive method name first and fall back to a short name when that lookup throws.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class SalesforceUserLoader extends PollingTask {

    public SalesforceUserLoader(String[] keys, ResultCallback callback) {
        super(keys, callback);
    }

    @Override
    public void onReady() {
        // The query, including the reflective user-id lookup, is built on the caller's thread
        // before the request work is posted.
        String query = buildQuery(keys);
        // Each onReady call starts its own HandlerThread, so the synchronous network call runs off
        // the caller's thread.
        HandlerThread handlerThread = new HandlerThread("HandlerThread");
        handlerThread.start();
        Handler handler = new Handler(handlerThread.getLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    Object request = createRequest(query);
                    Object client = getRestClient();
                    Method sendSyncMethod = null;
                    if (request != null && client != null) {
                        try {
                            // getMethod needs an exact match on the request's runtime class. When
                            // the first lookup throws, the short name is tried, and if that also
                            // throws, the outer catch calls onComplete.
                            sendSyncMethod = client.getClass().getMethod("sendSync", request.getClass());
                        } catch (Exception e) {
                            sendSyncMethod = client.getClass().getMethod("g", request.getClass());
                        }
                    }
                    Object apiResponse = null;
                    // A null request or client means nothing is sent. apiResponse stays null, and
                    // the task ends through onComplete.
                    if (sendSyncMethod != null) {
                        apiResponse = sendSyncMethod.invoke(client, request);
                    }
                    JSONObject response = null;
                    if (apiResponse != null) {
                        try {
                            response = (JSONObject) apiResponse.getClass().getMethod("asJSONObject").invoke(apiResponse);
                        } catch (Exception e) {
                            response = (JSONObject) apiResponse.getClass().getMethod("c").invoke(apiResponse);
                        }
                    }
                    JSONArray records = null;
                    if (response != null) {
                        records = response.optJSONArray("records");
                    }
                    // Only the first record is used, even when the query returns more.
                    if (records != null && records.length() > 0) {
                        JSONObject user = records.getJSONObject(0);
                        onResult(user);
                    } else {
                        onComplete();
                    }
                } catch (Exception e) {
                    WalkMeLog.error(e.getMessage());
                    onComplete();
                }
            }
        });
    }

    @Override
    public boolean isReady() {
        Object client = null;
        try {
            client = getRestClient();
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        return client != null;
    }

    /**
     * Example: keys {"Email", "id", "", "Name"} give "SELECT ID, Email, Name FROM User WHERE
     * id='<user id>'". Empty keys and any casing of "id" are skipped, since ID is always selected.
     * A null user id is appended as the text null.
     */
    public final String buildQuery(String[] keys) {
        StringBuilder query = new StringBuilder("SELECT ID");
        for (String key : keys) {
            if (!TextUtils.isEmpty(key)) {
                if (!key.equalsIgnoreCase("id")) {
                    query.append(", ").append(key);
                }
            }
        }
        query.append(" FROM User WHERE id='").append(getUserId()).append("'");
        return query.toString();
    }

    public final Object getSdkManager() {
        Object sdkManager = null;
        try {
            Class<?> cls = Class.forName("com.salesforce.androidsdk.app.SalesforceSDKManager");
            sdkManager = cls.getMethod("l").invoke(null);
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        return sdkManager;
    }

    /**
     * Calls the version lookup with the current activity as the Context, and tries the short name
     * when the first call throws. If both fail, the result is an empty string.
     */
    public final String getApiVersion() {
        String apiVersion = null;
        try {
            Class<?> cls = Class.forName("com.salesforce.androidsdk.rest.ApiVersionStrings");
            apiVersion = (String) cls.getMethod("getVersionNumber", Context.class).invoke(null, SdkController.getInstance().getCurrentActivity());
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
            try {
                Class<?> cls1 = Class.forName("com.salesforce.androidsdk.rest.ApiVersionStrings");
                apiVersion = (String) cls1.getMethod("a", Context.class).invoke(null, SdkController.getInstance().getCurrentActivity());
            } catch (Exception exception) {
                WalkMeLog.error(exception.getMessage());
                apiVersion = "";
            }
        }
        return apiVersion;
    }

    /**
     * Reads the userId field from the first account in the list. An empty list throws, and the
     * exception is logged, giving null. The result is also null when a step returns null or a
     * non-JSONObject. optString gives an empty string when the key is missing.
     */
    public final String getUserId() {
        String id = null;
        try {
            Class<?> cls = Class.forName("com.salesforce.androidsdk.accounts.UserAccountManager");
            Object m1 = cls.getMethod("h").invoke(null);
            if (m1 != null) {
                Object accounts = m1.getClass().getMethod("d").invoke(m1);
                if (accounts instanceof ArrayList) {
                    Object account = ((ArrayList) accounts).get(0);
                    if (account != null) {
                        Object userId = account.getClass().getMethod("g").invoke(account);
                        if (userId instanceof JSONObject) {
                            id = ((JSONObject) userId).optString("userId");
                        }
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        return id;
    }

    /**
     * Follows the chain getSdkManager, then "g" on that object, then peekRestClient or its short
     * alternative. A null at any link stops the chain and returns null.
     */
    public final Object getRestClient() {
        Object client = null;
        try {
            Object sdkManager = getSdkManager();
            Object sdkManagerInstance = null;
            if (sdkManager != null) {
                sdkManagerInstance = sdkManager.getClass().getMethod("g").invoke(sdkManager);
            }
            Object peekRestClient = null;
            if (sdkManagerInstance != null) {
                try {
                    peekRestClient = sdkManagerInstance.getClass().getMethod("peekRestClient").invoke(sdkManagerInstance);
                } catch (Exception e) {
                    peekRestClient = sdkManagerInstance.getClass().getMethod("d").invoke(sdkManagerInstance);
                }
            }
            client = peekRestClient;
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        return client;
    }

    /**
     * The API version and the query are passed as the two string arguments of a static factory,
     * with a short-named fallback. Any failure returns null.
     */
    public final Object createRequest(String query) {
        Object request = null;
        try {
            String apiVersion = getApiVersion();
            try {
                Class<?> cls = Class.forName("com.salesforce.androidsdk.rest.RestRequest");
                request = cls.getMethod("getRequestForQuery", String.class, String.class).invoke(null, apiVersion, query);
            } catch (Exception e) {
                Class<?> cls1 = Class.forName("com.salesforce.androidsdk.rest.RestRequest");
                request = cls1.getMethod("c", String.class, String.class).invoke(null, apiVersion, query);
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        return request;
    }
}
