/*
 * Receives a request's outcome: a JSON body with headers, or JSON plus an error.
 */
package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public interface ResponseCallback {
    void onResponse(JSONObject data, Map<String, List<String>> headerFields);
    void onError(JSONObject data, Error errorResponse);
}
