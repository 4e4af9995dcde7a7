/*
 * Holds one block of widgets: its style JSON, a position and an ordered list of ElementData. It is
 * built from a list, copied from another container, or parsed from a JSON block whose "widgets"
 * object ElementFactory turns into elements in sorted key order; toJson writes style and widgets
 * back out.
 */
package abbi.io.abbisdk;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class WidgetContainer {

    public JSONObject style;
    public int position;
    public List<ElementData> widgets;

    public WidgetContainer(JSONObject style, List<ElementData> widgets, int position) {
        this.style = style;
        this.widgets = widgets;
        this.position = position;
    }

    public WidgetContainer(WidgetContainer wc) {
        // The style JSONObject is shared with the source, while each widget is copied through the
        // ElementData copy constructor.
        this.style = wc.getStyle();
        this.position = wc.position;

        widgets = new ArrayList<>();
        if (wc.getWidgets() != null) {
            for (int j = 0; j < wc.getWidgets().size(); j++) {
                ElementData w = wc.getWidgets().get(j);
                widgets.add(new ElementData(w));
            }
        }
    }

    public JSONObject getStyle() {
        return style;
    }

    public List<ElementData> getWidgets() {
        return widgets;
    }

    public WidgetContainer(JSONObject jsonMainBlock, String elementType, String position) {

        // Parsed outside any try, so a non-numeric position throws out of the constructor.
        this.position = Integer.parseInt(position);
        style = jsonMainBlock.optJSONObject("style");
        widgets = new ArrayList<>();
        JSONObject jsonWidgets = jsonMainBlock.optJSONObject("widgets");

        if (jsonWidgets == null || jsonWidgets.length() == 0)
            return;

        // Sort the widget keys
        ArrayList<String> widgetIndexes = new ArrayList<>();
        Iterator<String> iterator = jsonWidgets.keys();
        while (iterator.hasNext()) {
            String index = iterator.next();
            if (index != null)
                widgetIndexes.add(index);

        }
        // JSON object keys come in no fixed order, so they are sorted to give the widget list a
        // stable order.
        Collections.sort(widgetIndexes, ViewUtils2.getNumericStringComparator());

        // Parse JSON into object model
        for (String key : widgetIndexes) {
            try {
                widgets.add(ElementFactory.createElement(jsonWidgets.getJSONObject(key), elementType));
            } catch (Exception ex) {
                WalkMeLog.error("Can't add widget object from JSON - " + ex.getMessage());
            }
        }
    }

    public JSONObject toJson() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("style", style);
            if (widgets != null) {
                JSONObject jsonWidgets = new JSONObject();
                for (int i = 0; i < widgets.size(); i++) {
                    // Keys are rewritten as "0", "1" and on in list order, so original key names
                    // are not kept; position is not written.
                    jsonWidgets.put(String.valueOf(i), widgets.get(i).toJson());
                }
                jsonObject.put("widgets", jsonWidgets);
            }
        } catch (Exception ex) {
            WalkMeLog.error("Exception: " + ex.getMessage());
        }

        return jsonObject;

    }
}
