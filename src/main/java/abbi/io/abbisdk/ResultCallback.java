package abbi.io.abbisdk;

import org.json.JSONObject;

/**
 * Callback receiving a JSON response, plus onDone for completion.
 */
public interface ResultCallback {
    void onResult(JSONObject responseObj);

    void onDone();
}
