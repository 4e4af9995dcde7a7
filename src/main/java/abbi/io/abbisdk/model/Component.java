/*
 * Models one on-screen element of a promotion: an element id and canvas id, a component kind, and
 * tap and visibility flags. It is built either from explicit values or from a JSON object, where
 * parseType maps the type string to a ComponentType. toJson writes the fields back under the same
 * keys the JSON constructor reads.
 */
package abbi.io.abbisdk.model;

import abbi.io.abbisdk.WalkMeLog;

import org.json.JSONObject;

public class Component  {
    public long elementId;
    public boolean visible = true;
    public ComponentType type;
    public int canvasId;
    public boolean hideOnTap;

    public Component(long elementId, ComponentType type, int canvasId, boolean hideOnTap) {
        this.elementId = elementId;
        this.type = type;
        this.canvasId = canvasId;
        this.hideOnTap = hideOnTap;
    }

    /**
     * Missing keys fall back to org.json defaults: 0 for both ids, false for hideOnTap, and an
     * empty type string, which parseType maps to PROMOTION. Only isVisible defaults to true.
     */
    public Component(JSONObject aJsonObject) {
        elementId = aJsonObject.optLong("elementid");
        type = parseType(aJsonObject.optString("type"));
        canvasId = aJsonObject.optInt("canvasid");
        hideOnTap = aJsonObject.optBoolean("hideOnTap");
        visible = aJsonObject.optBoolean("isVisible", true);
    }

    public int getCanvasId() {
        return canvasId;
    }

    /**
     * Any string other than the three listed, including an empty one, yields
     * COMPONENT_TYPE_PROMOTION. A null argument would throw from the string switch.
     */
    public final ComponentType parseType(String aType) {
        switch (aType) {
            case "tooltip":
                return ComponentType.COMPONENT_TYPE_TOOLTIP;
            case "mask":
                return ComponentType.COMPONENT_TYPE_MASK;
            case "backcover":
                return ComponentType.COMPONENT_TYPE_BACKCOVER;
            case "promotion":
            default:
                return ComponentType.COMPONENT_TYPE_PROMOTION;
        }
    }

    public ComponentType getType() {
        return type;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isHideOnTap() {
        return hideOnTap;
    }

    /**
     * visible is not written, so reading this output back through the JSON constructor gives
     * visible = true.
     */
    public JSONObject toJson() {
        JSONObject componentJson = new JSONObject();
        try {
            componentJson.put("elementid", elementId);
            componentJson.put("type", type.getValue());
            componentJson.put("canvasid", canvasId);
            componentJson.put("hideOnTap", hideOnTap);
        } catch (Exception e) {
            WalkMeLog.error("Exception: " + e.getMessage());
        }

        return componentJson;
    }

    public enum ComponentType {
        COMPONENT_TYPE_TOOLTIP("tooltip"),
        COMPONENT_TYPE_MASK("mask"),
        COMPONENT_TYPE_BACKCOVER("backcover"),
        COMPONENT_TYPE_PROMOTION("promotion");

        ComponentType(String val) {
            this.value = val;
        }

        public final String value;

        public String getValue() {
            return value;
        }
    }
}
