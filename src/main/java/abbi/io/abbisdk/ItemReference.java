/*
 * Holds a reference to an item by id, class name and index, and converts it to and from a JSON
 * object using the KEY_ constants. Equality and hashing look only at index and class name, so two
 * references with different ids can still be equal.
 */
package abbi.io.abbisdk;

import androidx.annotation.Nullable;

import org.json.JSONObject;

public class ItemReference {
    public int id;
    public String className;
    public int index;

    public static String KEY_ID = "id";
    public static String KEY_CLASS_NAME = "classsName";
    public static String KEY_INDEX = "index";

    public ItemReference(int id, String className, int index) {
        this.id = id;
        this.className = className;
        this.index = index;
    }

    /**
     * A missing id or index key becomes -1, and a missing class name becomes an empty string
     * through org.json optString, so the fields are never left unset by absent keys.
     */
    public ItemReference(JSONObject obj) {
        try {
            this.id = obj.optInt(KEY_ID, -1);
            this.className = obj.optString(KEY_CLASS_NAME);
            this.index = obj.optInt(KEY_INDEX, -1);
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    public String getClassName() {
        return className;
    }

    public int getId() {
        return id;
    }

    public int getIndex() {
        return index;
    }

    public JSONObject toJson() {
        JSONObject obj = new JSONObject();
        try {
            obj.put(KEY_ID, id);
            // A null class name is left out of the JSON, so reading that object back through the
            // JSON constructor yields an empty string rather than null.
            if (className != null) {
                obj.put(KEY_CLASS_NAME, className);
            }
            obj.put(KEY_INDEX, index);
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        return obj;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        try {
            if (!(obj instanceof ItemReference)) {
                return false;
            }
            ItemReference ref = (ItemReference)obj;
            // The id is ignored here, so references at index 2 of the same class with ids 5 and 9
            // compare equal. A reference whose class name is null is equal to nothing, itself
            // included.
            if (ref.getIndex() == getIndex() && getClassName() != null && getClassName().equals(ref.getClassName())) {
                return true;
            }
            return false;
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        return false;
    }

    /**
     * The hash uses index and class name, the same fields that equals compares.
     */
    @Override
    public int hashCode() {
        return 31 * index + (className != null ? className.hashCode() : 0);
    }
}
