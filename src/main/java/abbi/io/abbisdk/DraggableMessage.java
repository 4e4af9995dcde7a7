/*
 * Adds drag and dismiss settings to a promotion step: the constructor reads a docking value from
 * the "draggable" JSON object and a dismiss action from the "dismissible" object, each in its own
 * try block so a failure in one still lets the other load. The X and Y offsets are never read from
 * JSON and start null until their setters are called.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;
import org.json.JSONObject;

public class DraggableMessage extends PromotionStep {
    public String dismissAction;
    public String docking;
    /**
     * Null means no offset has been set; only setOffsetX assigns it.
     */
    public Float offsetX = null;
    public Float offsetY = null;

    public DraggableMessage(JSONObject jsonObject, int projectFilter, String id) {
        super(jsonObject, projectFilter, id);

        try {
            JSONObject docking = jsonObject.optJSONObject("draggable");
            if (docking != null){
                this.docking = docking.optString("docking");
            }
        } catch (Exception ex) {
            WalkMeLog.error(ex.getMessage());
        }
        try {
            JSONObject dismissible = jsonObject.optJSONObject("dismissible");
            if (dismissible != null) {
                dismissAction = dismissible.optString("action");
            }
        } catch (Exception ex) {
            WalkMeLog.error(ex.getMessage());
        }
    }

    public String getDismissAction() {
        return dismissAction;
    }

    public String getDocking() {
        return docking;
    }

    public Float getOffsetX() {
        return offsetX;
    }

    public void setOffsetX(Float offsetX) {
        this.offsetX = offsetX;
    }

    public Float getOffsetY() {
        return offsetY;
    }

    public void setOffsetY(Float offsetY) {
        this.offsetY = offsetY;
    }
}
