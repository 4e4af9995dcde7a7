/*
 * Builds a screen element from a JSON description, turning its frame into pixel coordinates and
 * filling in matching options. Those options live in desc as a JSON string. The constructor merges
 * a default options object into the element's own elemDesc. applyOptions can later replace those
 * defaults with flags from a match rule and merge them in again. toJson and toKeyDescJson write
 * key and desc back out.
 */
package abbi.io.abbisdk;

import android.graphics.RectF;
import android.text.TextUtils;
import android.view.View;

import java.util.Iterator;

import org.json.JSONObject;

public class UiElement {

    public RectF frame = new RectF();
    public String key;
    public String desc;
    public String label;
    public String type;
    public int visibleState;
    /**
     * Fixed match options merged into every parsed desc; applyOptions replaces this value.
     */
    public String defaultDesc = "{\"IsIgnoreId\":true,\"IsIdentifyByText\":false,\"IsIgnoreText\":false,\"StepSensitivity\":1,\"IgnorePosition\":1}";

    public UiElement(String json, int[] offsets) {
        try{
            JSONObject object = new JSONObject(json);
            this.key = object.optString("elemKey");
            // A missing or malformed elemFrame gives an empty RectF, not an exception.
            this.frame = parseFrame(object.optString("elemFrame"), offsets);
            // mergeJson lets the default keys overwrite matching keys in elemDesc; an empty
            // elemDesc makes desc null.
            this.desc = mergeJson(object.optString("elemDesc"), defaultDesc);
            JSONObject props = object.optJSONObject("elemProps");
            if (props != null) {
                label = props.optString("label");
                type = props.optString("type");
            }
            // A missing visibleState reads as 0 and so becomes INVISIBLE. Any value other than 0,
            // -1 or 1 leaves the field at its default 0, which equals View.VISIBLE.
            int vs = object.optInt("visibleState");
            switch (vs) {
                case 0:
                    this.visibleState = View.INVISIBLE;
                    break;
                case -1:
                    this.visibleState = View.GONE;
                    break;
                case 1:
                    this.visibleState = View.VISIBLE;
                    break;
            }
        }catch (Exception e){
            // A parse failure keeps whatever fields were already set before the error.
            WalkMeLog.debug(e.toString());
        }
    }

    public static RectF parseFrame(String json, int[] offsets) {
        if (json == null || json.isEmpty()) return new RectF();
        try {
            if (offsets == null) offsets = new int[]{0, 0};
            // Braces and quotes are stripped and commas become spaces, e.g. "{{1.5,2},{30,40}}"
            // becomes "1.5 2 30 40". A comma followed by a space yields an empty token, and that
            // fails parsing.
            json = json.replace("{", "").replace("}", "").replace(",", " ").replace("\"", "");
            String[] params = json.split(" ");
            // Each value is truncated to an int before dp conversion. The offsets are added in
            // pixels and only to x and y, so 1.5 with offset 10 gives dpToPx(1) + 10.
            int x = ViewUtils2.dpToPx((int) Float.parseFloat(params[0])) + offsets[0];
            int y = ViewUtils2.dpToPx((int) Float.parseFloat(params[1])) + offsets[1];
            int w = ViewUtils2.dpToPx((int) Float.parseFloat(params[2]));
            int h = ViewUtils2.dpToPx((int) Float.parseFloat(params[3]));
            return new RectF(x, y, x + w, y + h);
        } catch (Exception e) {
            return new RectF();
        }
    }

    public static String mergeJson(String jsonOne, String jsonTwo) {
        // A null result here means there was no first object to merge into.
        if (TextUtils.isEmpty(jsonOne))return  null;
        try{
            JSONObject obj1 = new JSONObject(jsonOne);
            JSONObject obj2 = new JSONObject(jsonTwo);
            Iterator<String> ite = obj2.keys();
            while (ite.hasNext()) {
                String next = ite.next();
                // Keys from the second object overwrite keys of the same name in the first.
                obj1.put(next, obj2.get(next));
            }
            return obj1.toString();
        }catch (Exception e){
            WalkMeLog.debug(e.toString());
            return null;
        }
    }


    public RectF getFrame() {
        return frame;
    }

    public void applyOptions(ScreenRuleSet.WebMatchRule ignoreRule) {
        //write rules to elem.disc json
        String loc = String.format("{\"IsIgnoreId\":%b,\"IsIdentifyByText\":%b,\"IsIgnoreText\":%b,\"StepSensitivity\":1,\"IgnorePosition\":1}",
                ignoreRule.isIgnoreId(), ignoreRule.isIdentifyByText(), ignoreRule.isIgnoreText());

        defaultDesc = loc;
        // If desc is already null, mergeJson returns null and desc stays null.
        desc = mergeJson(desc, defaultDesc);
    }

    public String getKey() {
        return key;
    }

    public JSONObject toJson() {
        try {
            JSONObject obj = new JSONObject();
            obj.put("elemDesc", this.desc);
            obj.put("elemKey", this.key);
            return obj;
        }catch (Exception e){
            WalkMeLog.debug(e.toString());
        }
        return null;
    }

    public String getDesc() {
        return desc;
    }

    public String getLabel() {
        return label;
    }

    public String getType() {
        if (type == null) return "";
        return type;
    }

    public int getVisibleState() {
        return visibleState;
    }

    public boolean isInput() {
        // Only the exact lowercase string "input" counts as an input; a null type returns false.
        if (type != null && type.equals("input")) return true;
        return false;
    }

    /**
     * The walkthrough action for this element, as for native views: "input" for an input field,
     * "click" otherwise.
     */
    public String getAction() {
        return isInput() ? "input" : "click";
    }

    public JSONObject toKeyDescJson() {
        JSONObject obj = new JSONObject();
        try {
            // Empty or null values are left out, so the result may be an empty object.
            if (!TextUtils.isEmpty(key)) obj.put("elemKey", key);
            if (!TextUtils.isEmpty(desc)) obj.put("elemDesc", desc);
        } catch (Exception e) {
            WalkMeLog.error(e.toString());
        }
        return obj;
    }

}
