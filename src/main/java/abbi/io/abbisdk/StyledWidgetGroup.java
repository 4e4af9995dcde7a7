/*
 * A widget group that also parses an optional doneStyle object into a WidgetStyle.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class StyledWidgetGroup extends WidgetGroup {

    public WidgetStyle doneStyle;

	public StyledWidgetGroup(JSONObject jsonObject, String sourceId) {
    	super(jsonObject, sourceId);
		try {
			// doneStyle stays null when the key is absent or parsing throws; the error is logged.
			JSONObject jsonStyle = jsonObject.optJSONObject("doneStyle");
			if (jsonStyle != null) {
				doneStyle = ViewStyleParser.parseStyle(jsonStyle);
			}
		} catch (Exception exc) {
			WalkMeLog.error(exc.getMessage());
		}
	}

    public WidgetStyle getDoneStyle() {
    	return this.doneStyle;
    }
}
