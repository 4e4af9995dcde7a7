/*
 * Fetches user attributes from remote data sources and copies the results into the SDK's user id
 * and attributes. runDataFetchers stores the getters and collects the app-API argument names. It
 * then starts one polling task for each recognised source entry. When a task returns, the shared
 * callback matches each returned key to a stored getter and sets it as a public or private
 * attribute.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class UserAttributeFetcher {
    /**
     * Set by runDataFetchers and read later by callbacks. Results are matched against the getters
     * from the most recent call.
     */
    public ArrayList<ElementGetter> userAttributes;


    public void runDataFetchers(JSONArray attributes, ArrayList<ElementGetter> elements) {

        // Nothing happens, and userAttributes stays unchanged, unless both lists are non-empty.
        if (elements != null && elements.size() > 0 &&
                attributes != null && attributes.length() > 0) {

            userAttributes = elements;

            try {
                String[] apiNames = getAppApiNames(elements);

                // When no getter uses the app API, no tasks are started.
                if (apiNames == null || apiNames.length == 0) {
                    return;
                } else {
                    for (int i = 0; i < attributes.length(); i++) {
                        JSONObject obj = attributes.getJSONObject(i);
                        String name = obj.optString("name");

                        if (name != null) {
                            PollingTask task = null;
                            ResultCallback cb = createAttributesCallback();
                            // Only "wd_vars" and "sf_vars" start a task; other names are ignored.
                            // Each matching entry gets its own callback and poll.
                            switch (name) {
                                case "wd_vars":
                                    task = new SessionProfileSync(apiNames, cb);
                                    break;

                                case "sf_vars":
                                    task = new SalesforceUserLoader(apiNames, cb);
                                    break;
                            }
                            if (task != null) {
                                task.poll();
                            }
                        }
                    }
                }

            } catch (Exception e) {
                WalkMeLog.error(e.getMessage());
            }
        }
    }

    public final String[] getAppApiNames(ArrayList<ElementGetter> elements) {

        ArrayList<String> apiNames = new ArrayList<>();

        for (ElementGetter g : elements) {
            // A getter with no data source counts as an app-API getter.
            if (g.getDataSource() == null || g.getDataSource().equals("app_api")) {
                apiNames.add(g.extractGetterArgument());
            }
        }
        return apiNames.toArray(new String[apiNames.size()]);
    }


    public final ResultCallback createAttributesCallback() {


        ResultCallback cb = new ResultCallback() {
            @Override
            public void onResult(JSONObject obj) {
                try {
                    Iterator<String> iter = obj.keys();
                    while (iter.hasNext()) {
                        String key = iter.next();
                        // An "id" key in any case sets the user id instead of an attribute.
                        if (key.equalsIgnoreCase("id")) {
                            String id = obj.optString(key);
                            ABBI.setUserId(id);
                        } else {
                            if (userAttributes != null) {
                                for (ElementGetter getter : userAttributes) {
                                    // Keys match getter arguments case-insensitively. A key that
                                    // matches several getters is set once for each of them, under
                                    // the getter's own spelling.
                                    if (getter.extractGetterArgument() != null && (getter.extractGetterArgument()).toLowerCase().equals(key.toLowerCase())) {
                                        if (getter.isAppPublic()) {
                                            ABBI.setUserAttribute(getter.extractGetterArgument(), obj.optString(key));
                                        } else {
                                            ABBI.setPrivateUserAttribute(getter.extractGetterArgument(), obj.optString(key));
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    WalkMeLog.error(e.getMessage());
                }
            }

            @Override
            public void onDone() {
                // Completion is logged at error level as a failed fetch.
                WalkMeLog.error("WMPlugin data-fetching had failed");
            }
        };

        return cb;
    }
}
