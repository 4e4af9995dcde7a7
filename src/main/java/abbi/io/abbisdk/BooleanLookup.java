package abbi.io.abbisdk;

import java.util.Map;
import java.util.TreeMap;

/**
 * A class to hold a map of all possible boolean values for easier value retrieval
 */
public class BooleanLookup {


    /**
     * Used to build a map of the possible boolean values
     * @return a case-insensitive map containing boolean values
     */
    public static Map<String, Integer> createBooleanMap()
    {
        // Case-insensitive ordering makes lookups like "true" or "False" match these keys.
        Map<String, Integer> map = new TreeMap<String, Integer>(String.CASE_INSENSITIVE_ORDER);
        map.put("TRUE", 1);
        map.put("FALSE", 0);
        return map;
    }

}
