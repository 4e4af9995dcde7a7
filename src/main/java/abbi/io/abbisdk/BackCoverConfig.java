/*
 * Reads back cover settings from JSON: with data, show defaults to true and color to
 * Theme.DIVIDER_GRAY; with null data, show stays false and color keeps that gray.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class BackCoverConfig{

    private String color = Theme.DIVIDER_GRAY;
    private boolean show;

    public BackCoverConfig(JSONObject configData){
        if (configData != null) {
            this.show = configData.optBoolean("show", true);
            this.color = configData.optString("color", Theme.DIVIDER_GRAY);
        }
    }


    public String getColor() {
        return color;
    }

    public boolean isShown() {
        return show;
    }



}
