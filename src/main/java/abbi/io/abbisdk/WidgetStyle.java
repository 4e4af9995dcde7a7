/*
 * A mutable set of style properties for a displayed element, filled through setters that turn
 * strings and JSON objects into pixel sizes, color ints and the nested CornerRadii, Shadow and
 * Gradient objects. The constructor records the window size, which setOffsetX and setOffsetY later
 * use as the reference dimension. Offsets therefore depend on whether the size was available when
 * the style was created. Colors are combined with an opacity through
 * ViewUtils2.parseColorWithAlpha, and a null opacity counts as 1.
 */
package abbi.io.abbisdk;

import android.graphics.Point;
import android.text.TextUtils;
import android.widget.ImageView.ScaleType;

import org.json.JSONArray;
import org.json.JSONObject;

public class WidgetStyle {

    public int marginLeft = 0, marginRight = 0, marginTop = 0 ,marginBottom = 0;

    public int delay;
    public int offsetX= 0, offsetY = 0;
    public Point screenSize;
    public double scale;
    public String subtitle, title;
    /**
     * Only tooltip starts as an empty string. link and hint start as null.
     */
    public String link, hint, tooltip = "";

    /**
     * zoom and offset start as the string "0", while message starts null.
     */
    public String zoom = "0", message, offset = "0";
    public double fontSize = 0;
    public String gravity = null, align = null, contentMode = null,borderStyle = null, background = null;
    public String label, url;
    public ButtonConfig animation = null;
    public CornerRadii corners = null;
    public ToggleColors effect = null;

    public Shadow dropShadow, textShadow;
    public Gradient backgroundGradient, textGradient, borderGradient;

    public BackCoverConfig clip = null;
    public ScaleType scaleType = ScaleType.FIT_XY;
    public boolean borderEnabled = false;


    public Float opacity;
    public String caption = null, textColor = null;
    public Integer backgroundColor = null;
    public boolean hidden,enabled,clickable;
    public int borderRadius = 0,borderWidth = 0;
    public String text = null;
    public String description = null;
    public String textAlign = "center";
    public String fontWeight, fontFamily;
    public Integer priority = null,limit = null;

    public String getBorderStyle() {
        return borderStyle;
    }

    public void setBorderStyle(String borderStyle) {
        this.borderStyle = borderStyle;
    }

    /**
     * Captures the window size only when an app instance is available. If the lookup fails, the
     * error is logged and screenSize stays null, so the offset setters fall back to a reference of
     * 1.
     */
    public WidgetStyle(){
        try {
            if(ABBI.getApp() != null) {
                screenSize = ViewUtils2.getWindowSize();
            }
        }catch (Exception e){
            WalkMeLog.error("failed ro get screenSize " + e.getMessage());
        }
    }

    /**
     * Per-corner radii read from the JSON keys tl, tr, br and bl. Each value is converted from dp
     * to pixels, and a missing key counts as 0.
     */
    public static class CornerRadii{
        public int tl,tr,br,bl;
        public CornerRadii(JSONObject json) {
            try {
                bl = ViewUtils2.dpToPxPrecise((double) json.optInt("bl"));
                br = ViewUtils2.dpToPxPrecise((double) json.optInt("br"));
                tl = ViewUtils2.dpToPxPrecise((double) json.optInt("tl"));
                tr = ViewUtils2.dpToPxPrecise((double) json.optInt("tr"));
            }catch (Exception e){
                WalkMeLog.error("" + e.getMessage());
            }

        }


        /**
         * Each corner is written twice, as its x and y radius, in the order top-left, top-right,
         * bottom-right, bottom-left. This matches the eight-value layout of Android's
         * GradientDrawable.setCornerRadii. For example, tl=8 and br=4 give [8,8,0,0,4,4,0,0].
         */
        public float[] getRadiiArray(){
            float[] radii = new float[8];
            radii[0] = tl;
            radii[1] = tl;
            radii[2] = tr;
            radii[3] = tr;
            radii[4] = br;
            radii[5] = br;
            radii[6] = bl;
            radii[7] = bl;
            return radii;
        }
    }

    /**
     * Shadow settings filled only when the JSON's "show" flag is true. Otherwise color and opacity
     * stay null and distance, blurRadius and angle stay 0.
     */
    public static class Shadow{
        public int distance,blurRadius;
        public String color;
        public float angle;
        public Float opacity;
        public Shadow(JSONObject value){
            try {
                boolean show = value.optBoolean("show", false);
                if (show) {
                    color = value.optString("color");
                    angle = Double.valueOf((value.optDouble("angle", 90))).floatValue();
                    // Radius defaults to 10, and an explicit 0 is raised to 1, so the stored
                    // radius is never 0 when show is true.
                    blurRadius = value.optInt("radius", 10);
                    if (blurRadius == 0)
                        blurRadius = 1;
                    distance = value.optInt("distance", 4);
                    // Opacity defaults to 0.2. A value of exactly 1 is lowered to 0.99, while
                    // values just below 1 pass through unchanged.
                    opacity = Double.valueOf(value.optDouble("opacity", 0.2)).floatValue();
                    if(opacity == 1){
                        opacity = 0.99F;
                    }
                }
            }catch (Exception e){
                WalkMeLog.error("" + e.getMessage());
            }

        }

        public Integer getColorValue(){
            return ViewUtils2.parseColorWithAlpha(color,opacity != null ? opacity : 1);
        }

        // angle is in degrees, converted to radians
        public int getOffsetX(){
            // The product is truncated toward zero before the dp conversion. With distance 4 and
            // angle 90, cos gives about 6e-17, so x is 0. At angle 45, 4×0.707 ≈ 2.83, which
            // becomes 2.
            return ViewUtils2.dpToPx(Double.valueOf(distance * Math.cos(angle * (0.017453292519943295))).intValue());
        }

        public int getOffsetY(){
            // With the default angle 90 and distance 4, sin is 1, so y is 4 before the dp
            // conversion. Positive angles below 180 give a positive y.
            return ViewUtils2.dpToPx(Double.valueOf(distance * Math.sin(angle * (0.017453292519943295))).intValue());
        }

        public int getBlurRadius(){
            return ViewUtils2.dpToPxPrecise((double) blurRadius);
        }
    }

    /**
     * Reads a gradient's type and color stops. "linear" also reads angle (default 90), and
     * "radial" reads position. Any other non-empty type keeps only colors. An empty or missing
     * type leaves colors null, so getColorInts returns null.
     */
    public static class Gradient{
        public String type,position;
        public JSONArray colors;
        public int angle;
        public Gradient(JSONObject value){
            try {
                type = value.optString("type");
                if (!TextUtils.isEmpty(type)) {
                    if (type.equals("linear")) {
                        angle = value.optInt("angle", 90);
                    } else if (type.equals("radial")) {
                        position = value.optString("position");
                    }
                    colors = value.optJSONArray("colors");
                }
            }catch (Exception e){
                WalkMeLog.error("" + e.getMessage());
            }

        }

        public int getAngle() {
            return angle;
        }

        /**
         * Turns each stop's color and opacity (default 1) into one int. An entry that is not a
         * JSON object, or whose color fails to parse, stays 0 at its index, so the array length
         * always equals the stop count.
         */
        public int[] getColorInts(){
            try {
                if (colors != null) {
                    int[] colorsInts = new int[colors.length()];
                    for (int i = 0; i < colors.length(); i++) {
                        JSONObject color = colors.optJSONObject(i);
                        if (color != null) {
                            Integer colorInt = ViewUtils2.parseColorWithAlpha(color.optString("color"), Double.valueOf(color.optDouble("opacity", 1)).floatValue());
                            if (colorInt != null) {
                                colorsInts[i] = colorInt;
                            }
                        }
                    }
                    return colorsInts;
                }
            }catch (Exception e){
                WalkMeLog.error("failed to get gradient colors array " + e.getMessage());
            }
            return null;
        }

        public String getType() {
            return type;
        }

        public String getPosition() {
            return position;
        }
    }


    public void setMarginLeft(String value) {
        // Each margin passes a reference dimension of 1 to parseDimension, unlike the offsets,
        // which pass the screen size.
        this.marginLeft = ViewHelper.parseDimension("left",value,1);
    }

    public int getMarginLeft() {
        return marginLeft;
    }

    public void setMarginRight(String value) {
        this.marginRight = ViewHelper.parseDimension("right",value,1);
    }

    public int getMarginRight() {
        return marginRight;
    }


    public void setMarginTop(String value) {
        this.marginTop = ViewHelper.parseDimension("top",value,1);
    }

    public int getMarginTop() {
        return marginTop;
    }

    public void setMarginBottom(String value) {
        this.marginBottom = ViewHelper.parseDimension("bottom",value,1);
    }

    public int getMarginBottom() {
        return marginBottom;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public double getScale() {
        return scale;
    }

    public void setScale(double scale) {
        this.scale = scale;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }



    public String getMessage() {
        return message;
    }


    public void setMessage(String message) {
        this.message = message;
    }


    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getZoom() {
        return zoom;
    }

    public void setZoom(String zoom) {
        this.zoom = zoom;
    }


    /**
     * Passes the screen width as the reference dimension, or 1 when the constructor could not read
     * the window size.
     */
    public void setOffsetX(String value){
        int w = 1;
        if(screenSize != null){
            w = screenSize.x;
        }
        offsetX = ViewHelper.parseDimension("x",value,w);
    }

    public int getOffsetX() {
        return offsetX;
    }

    /**
     * Same as setOffsetX, but uses the screen height.
     */
    public void setOffsetY(String value) {
        int h = 1;
        if(screenSize != null){
            h = screenSize.y;
        }
        this.offsetY = ViewHelper.parseDimension("y",value,h);

    }

    public int getOffsetY() {
        return offsetY;
    }

    public void setDelay(int delay) {
        this.delay = delay;
    }

    public int getDelay() {
        return delay;
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public String getHint() {
        return hint;
    }

    public String getTooltip() {
        return tooltip;
    }

    public void setTooltip(String tooltip) {
        this.tooltip = tooltip;
    }

    public String getOffset() {
        return offset;
    }

    public void setOffset(String offset) {
        this.offset = offset;
    }

    public String getBackground() {
        return background;
    }

    public void setBackground(String background) {
        this.background = background;
    }



    public String getGravity() {
        return gravity;
    }

    public void setGravity(String gravity) {
        this.gravity = gravity;
    }

    public void setImageScaleType(ScaleType value) {
        this.scaleType = value;
    }

    public ScaleType getScaleType(){return scaleType;}


    public String getAlign() {
        return align;
    }

    public void setAlign(String align) {
        this.align = align;
    }

    public double getFontSize() {
        return fontSize;
    }

    /**
     * A relative value goes through parseDimension with reference 1. Otherwise Double.parseDouble
     * is used, which throws NumberFormatException on non-numeric text such as "12px".
     */
    public void setFontSize(String value, boolean isRelative) {

        double size = 0;
        if(isRelative){
            size = ViewHelper.parseDimension("fontSize",value,1);
        }else{
            size = Double.parseDouble(value);
        }

        this.fontSize = size;
    }

    public void setClip(BackCoverConfig clip) {
        this.clip = clip;
    }

    public BackCoverConfig getClip() {
        return this.clip;
    }

    public void setBorderEnabled(boolean borderEnabled) {
        this.borderEnabled = borderEnabled;
    }

    public String getContentMode() {
        return contentMode;
    }

    public void setContentMode(String contentMode) {
        this.contentMode = contentMode;
    }





    public void setOpacity(Double value) {
       // A null argument keeps opacity null, which the color getters then treat as 1.
       this.opacity = value != null ? value.floatValue() : null;
    }

    public Float getOpacity() {
        return opacity;
    }

    public boolean isClickable() {
        return clickable;
    }

    public void setClickable(String value) {
        // Boolean.parseBoolean gives true only for "true" in any letter case. Null and every other
        // string give false.
        this.clickable = Boolean.parseBoolean(value);
    }


    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public boolean isVisible() {
        return !hidden;
    }

    public void setCaption(String caption) {
        this.caption = caption;
    }

    public String getCaption() {
        return caption;
    }

    public void setTextColor(String textColor) {
        this.textColor = textColor;
    }

    /**
     * Uses the style's overall opacity as the text color's alpha, with 1 when opacity is unset.
     */
    public Integer getTextColorValue() {
        return ViewUtils2.parseColorWithAlpha(this.textColor,this.opacity != null ? this.opacity : 1);
    }

    public Integer getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(String color,Double opacity) {
        // The opacity argument is unboxed, so it must be non-null.
        this.backgroundColor = ViewUtils2.parseColorWithAlpha(color,opacity.floatValue());
    }

    // the radius only applies while the border is enabled
    public int getBorderRadius() {
        return borderEnabled ? borderRadius : 0;
    }


    public void setBorderRadius(String value) {
        // A trailing "px" is stripped before the dp conversion, so "12px" and "12" give the same
        // result. Any other suffix makes Double.parseDouble throw.
        value = value.endsWith("px") ? value.replace("px","") : value;
        this.borderRadius = ViewUtils2.dpToPxPrecise(Double.parseDouble(value));
    }

    public void setBorderWidth(String value) {
        // Parsed the same way as setBorderRadius. Unlike the radius, the width is returned whether
        // or not the border is enabled.
        value = value.endsWith("px") ? value.replace("px","") : value;
        this.borderWidth = ViewUtils2.dpToPxPrecise(Double.parseDouble(value));
    }

    public int getBorderWidth() {
        return borderWidth;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setAnimation(ButtonConfig value) {
        this.animation = value;
    }

    public ButtonConfig getAnimation() {
        return animation;
    }

    public void setEffect(ToggleColors value) {
        this.effect = value;
    }

    public ToggleColors getEffect() {
        return effect;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public String getLabel() {
        return label;
    }

    public void setTextAlign(String textAlign) {
        this.textAlign = textAlign;
    }

    public String getTextAlign() {
        return this.textAlign;
    }

    public void setFontFamily(String font) {
        this.fontFamily = font;
    }

    public String getFontFamily() {
        return fontFamily;
    }

    public void setFontWeight(String value) {
        this.fontWeight = value;
    }

    public String getFontWeight() {
        return fontWeight;
    }

    public void setPriority(Object priority) {
        // The value must be an Integer or null. Any other boxed type, such as a Long from JSON,
        // throws ClassCastException.
        this.priority = priority != null ? (Integer)priority : null;
    }

    public Integer getPriority() {
        return priority;
    }

    public void setLimit(Object limit) {
        // Same cast rule as setPriority: only an Integer or null is accepted.
        this.limit = limit != null ? (Integer)limit : null;
    }

    public Integer getLimit() {
        return limit;
    }

    public void setCorners(JSONObject value) {
        // Null clears the corners. Otherwise the JSON is parsed immediately into pixel radii.
        this.corners = value != null ? new CornerRadii(value) : null;
    }

    public CornerRadii getCorners() {
        return corners;
    }


    public Shadow getDropShadow() {
        return dropShadow;
    }

    public void setDropShadow(JSONObject dropShadow) {
        // Null clears the shadow. A non-null object whose "show" is false still yields a Shadow,
        // but with null color and opacity.
        this.dropShadow = dropShadow != null ? new Shadow(dropShadow) : null;
    }

    public Gradient getTextGradient() {
        return textGradient;
    }

    public void setTextGradient(JSONObject textGradient) {
        // Each gradient setter builds a new Gradient from the JSON, or clears the field when it is
        // null.
        this.textGradient = textGradient != null ? new Gradient(textGradient) : null;
    }


    public Gradient getBackgroundGradient() {
        return backgroundGradient;
    }

    public void setBackgroundGradient(JSONObject backgroundGradient) {
        this.backgroundGradient = backgroundGradient != null ? new Gradient(backgroundGradient) : null;

    }

    public void setBorderGradient(JSONObject value) {
        this.borderGradient = value != null ? new Gradient(value) : null;
    }

    public Gradient getBorderGradient() {
        return borderGradient;
    }

    public void setTextShadow(JSONObject shadow) {

        // Text shadows use the same Shadow parsing, including the show flag, radius and opacity
        // adjustments.
        this.textShadow = shadow != null ? new Shadow(shadow) : null;
    }

    public Shadow getTextShadow() {
        return textShadow;
    }


}
