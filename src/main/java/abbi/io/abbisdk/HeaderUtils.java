/*
 * Returns the first value listed for a header key, or null when the map is missing, the key has no
 * list, or that list is empty.
 */
package abbi.io.abbisdk;

import java.util.List;
import java.util.Map;

public class HeaderUtils {

    public static String getFirstValue(Map<String, List<String>> headerFields, String key) {
        if (headerFields != null && headerFields.get(key) != null && headerFields.get(key).size() > 0) {
            return headerFields.get(key).get(0);
        }
        return null;
    }
}
