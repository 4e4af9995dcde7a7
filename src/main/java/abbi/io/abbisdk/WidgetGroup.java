/*
 * An element that parses a group type and a keyed "widgets" object into an ordered list of child
 * elements, and writes them back to JSON. Children are built by ElementFactory in the key order
 * given by ViewUtils2's comparator, and toJson re-keys them by list position.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class WidgetGroup extends ElementData {

    /**
     * Null, not empty, when the JSON has no widgets object or an empty one, so callers must check
     * for null.
     */
    public List<ElementData> widgets;

	public String groupType;

	public String getGroupType() {
		return groupType;
	}

    public WidgetGroup(JSONObject jsonObject, String sourceId) {
    	super(jsonObject, sourceId);
    	// optString gives "" when groupType is absent.
    	this.groupType = jsonObject.optString("groupType");
        JSONObject jsonWidgets = jsonObject.optJSONObject("widgets");
        if (jsonWidgets == null || jsonWidgets.length() == 0) {
            return;
        }

        widgets = new ArrayList<>();

        // Extract all keys
        ArrayList<String> keys = new ArrayList<>();
		for (Iterator<String> it = jsonWidgets.keys(); it.hasNext();) {
			String key = it.next();
            if (key == null) {
            	continue;
            }
            keys.add(key);
		}

        // Ensure right order using comparator
		Collections.sort(keys, ViewUtils2.getNumericStringComparator());

        // Add instances in sorted key order
		for (String key : keys) {
            // A widget that fails to build is logged and skipped, so the list can be shorter than
            // the key set.
            try {
                ElementData widget = ElementFactory.createElement(jsonWidgets.getJSONObject(key), sourceId);
                widgets.add(widget);
            } catch (Exception exc) {
                WalkMeLog.error("Can't add widget object from JSON - " + exc.getMessage());
            }
        }
    }
	
	@Override
	public JSONObject toJson() {
        JSONObject result = super.toJson();
        try {
            if(widgets != null) {
                JSONObject jsonWidgets = new JSONObject();

                // Widgets are keyed by their list index
                for (int i=0; i < widgets.size(); i++) {
                    // Keys are renumbered from 0; for example, widgets read from keys "1" and "3"
                    // are written back as "0" and "1".
                    ElementData widget = widgets.get(i);
                    JSONObject jsonWidget = widget.toJson();
                    jsonWidgets.put(String.valueOf(i), jsonWidget);
                }
                result.put("widgets", jsonWidgets);
            }
            // groupType is written whether or not widgets exist.
            result.put("groupType", this.groupType);
        }catch(Exception e) {
            WalkMeLog.error(e.getMessage());
        }
		return result;
	}

    public List<ElementData> getWidgets() {
        return widgets;
    }
}
