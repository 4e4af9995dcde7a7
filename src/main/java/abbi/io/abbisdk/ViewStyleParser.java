/*
 * Builds a WidgetStyle from a style JSON by reading one key per setter, using each StyleProperty's
 * key and, where given, its default value. Nested shape, divider and icon objects become
 * ToggleColors, BackCoverConfig and ButtonConfig; the content-mode string becomes an ImageView
 * scale type through parseScaleType. All reads sit in one try block, so the first exception stops
 * parsing and the partly filled style is returned.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;
import android.widget.ImageView;

import org.json.JSONObject;

/**
 * ViewStyleParser encapsulates the logic of parsing JSON into the style object
 */
public class ViewStyleParser {


    /**
     * Parse view widget style from the JSON object into object with all properties.
     *
     * @param styleJSON - JSON object representing the style
     * @return - instance of {@link WidgetStyle}
     */
    public static WidgetStyle parseStyle(JSONObject styleJSON) {

        // Created before the try so callers always get an object; a null styleJSON fails on the
        // first read, leaving every setter uncalled.
        WidgetStyle widgetStyle = new WidgetStyle();

        try {
            // optString with a default returns that default only when the key is absent; a present
            // non-string value comes back in string form.
            widgetStyle.setClickable(styleJSON.optString(StyleProperty.SHOULD_SHOW_BACK_COVER.key, (String) StyleProperty.SHOULD_SHOW_BACK_COVER.defaultValue));
            // Boolean.valueOf is true only for "true" in any letter case; every other string gives
            // false.
            widgetStyle.setHidden(Boolean.valueOf(styleJSON.optString(StyleProperty.HIDE_CLOSE_BTN.key, (String) StyleProperty.HIDE_CLOSE_BTN.defaultValue)));
            widgetStyle.setTitle(styleJSON.optString(StyleProperty.H_ALIGN.key, (String) StyleProperty.H_ALIGN.defaultValue));
            widgetStyle.setLink(styleJSON.optString(StyleProperty.V_ALIGN.key, (String) StyleProperty.V_ALIGN.defaultValue));

            widgetStyle.setLabel(styleJSON.optString(StyleProperty.H_ALIGN_ANCHOR.key, (String) StyleProperty.H_ALIGN_ANCHOR.defaultValue));
            widgetStyle.setMessage(styleJSON.optString(StyleProperty.V_ALIGN_ANCHOR.key, (String) StyleProperty.V_ALIGN_ANCHOR.defaultValue));
            widgetStyle.setHint(styleJSON.optString(StyleProperty.H_ALIGN_OFFSET.key, (String) StyleProperty.H_ALIGN_OFFSET.defaultValue));
            widgetStyle.setSubtitle(styleJSON.optString(StyleProperty.V_ALIGN_OFFSET.key, (String) StyleProperty.V_ALIGN_OFFSET.defaultValue));

            widgetStyle.setMarginTop(styleJSON.optString(StyleProperty.TOP.key, (String) StyleProperty.TOP.defaultValue));
            widgetStyle.setMarginBottom(styleJSON.optString(StyleProperty.BOTTOM.key, (String) StyleProperty.BOTTOM.defaultValue));
            widgetStyle.setMarginLeft((styleJSON.optString(StyleProperty.LEFT.key, (String) StyleProperty.LEFT.defaultValue)));
            widgetStyle.setMarginRight((styleJSON.optString(StyleProperty.RIGHT.key, (String) StyleProperty.RIGHT.defaultValue)));

            // Set only when the key exists; optDouble gives NaN for a value that cannot be read as
            // a number.
            if (styleJSON.has(StyleProperty.OPACITY.key))
                widgetStyle.setOpacity(Double.valueOf(styleJSON.optDouble(StyleProperty.OPACITY.key)));

            widgetStyle.setOffsetX(styleJSON.optString(StyleProperty.X.key, (String) StyleProperty.X.defaultValue));
            widgetStyle.setOffsetY(styleJSON.optString(StyleProperty.Y.key, (String) StyleProperty.Y.defaultValue));

            // optDouble with a default also falls back when the value is present but not numeric.
            widgetStyle.setScale(styleJSON.optDouble(StyleProperty.ASPECT_RATIO.key, (Double) StyleProperty.ASPECT_RATIO.defaultValue));
            widgetStyle.setZoom(styleJSON.optString(StyleProperty.WIDTH.key, (String) StyleProperty.WIDTH.defaultValue));
            widgetStyle.setOffset(styleJSON.optString(StyleProperty.HEIGHT.key, (String) StyleProperty.HEIGHT.defaultValue));


            // Both arguments read the same color key, so a missing key gives an empty string
            // either way.
            String keyCaption = styleJSON.optString(StyleProperty.COLOR.key, styleJSON.optString(StyleProperty.COLOR.key));
            // An empty color falls back to the main-color key, and if that is missing too, to the
            // color key's value again.
            keyCaption = (keyCaption == null || "".equals(keyCaption)) ? styleJSON.optString(StyleProperty.MAIN_COLOR.key, styleJSON.optString(StyleProperty.COLOR.key)) : keyCaption;
            widgetStyle.setCaption(keyCaption);
            widgetStyle.setTextColor(styleJSON.optString(StyleProperty.BACKGROUND_COLOR.key, (String) StyleProperty.BACKGROUND_COLOR.defaultValue));
            // Takes a color string plus an opacity number read from its own key.
            widgetStyle.setBackgroundColor(styleJSON.optString(StyleProperty.BORDER_COLOR.key, (String) StyleProperty.BORDER_COLOR.defaultValue),
                    styleJSON.optDouble(StyleProperty.BORDER_OPACITY.key, (Double) StyleProperty.BORDER_OPACITY.defaultValue));
            widgetStyle.setBorderRadius(styleJSON.optString(StyleProperty.BORDER_WIDTH.key, (String) StyleProperty.BORDER_WIDTH.defaultValue));
            widgetStyle.setBorderWidth(styleJSON.optString(StyleProperty.BORDER_RADIUS.key, (String) StyleProperty.BORDER_RADIUS.defaultValue));
            // optJSONObject gives null for a missing key or a non-object value, and that null is
            // passed on as is.
            widgetStyle.setCorners(styleJSON.optJSONObject(StyleProperty.CORNER_RADIUS.key));
            widgetStyle.setBorderEnabled(styleJSON.optBoolean(StyleProperty.BORDER.key, (Boolean) StyleProperty.BORDER.defaultValue));


            // The literal "font_size" key wins when non-empty; only otherwise are the
            // StyleProperty key and its default used.
            String fontSize = styleJSON.optString("font_size");
            if (fontSize == null || "".equals(fontSize))
                fontSize = styleJSON.optString(StyleProperty.FONT_SIZE.key, (String) StyleProperty.FONT_SIZE.defaultValue);
            try {
                // A size that setFontSize rejects with an exception falls back to 13 instead of
                // ending the whole parse.
                widgetStyle.setFontSize(fontSize, true);
            } catch (Exception ex) {
                widgetStyle.setFontSize("13",true);
            }
            widgetStyle.setBorderStyle(styleJSON.optString(StyleProperty.FONT_FAMILY.key, (String) StyleProperty.FONT_FAMILY.defaultValue));
            widgetStyle.setAlign(styleJSON.optString(StyleProperty.FONT_WEIGHT.key, (String) StyleProperty.FONT_WEIGHT.defaultValue));

            widgetStyle.setContentMode(styleJSON.optString(StyleProperty.FONT_FAMILY_WEIGHT.key, (String) StyleProperty.FONT_FAMILY_WEIGHT.defaultValue));
            widgetStyle.setGravity(styleJSON.optString(StyleProperty.FONT_STYLE.key, (String) StyleProperty.FONT_STYLE.defaultValue));
            widgetStyle.setBackground(styleJSON.optString(StyleProperty.TEXT_DECORATION.key, (String) StyleProperty.TEXT_DECORATION.defaultValue));
            widgetStyle.setTextAlign(styleJSON.optString(StyleProperty.TEXT_ALIGNMENT.key, (String) StyleProperty.TEXT_ALIGNMENT.defaultValue));
            widgetStyle.setImageScaleType(parseScaleType(styleJSON.optString(StyleProperty.CONTENT_MODE.key, (String) StyleProperty.CONTENT_MODE.defaultValue)));
            widgetStyle.setFontFamily(styleJSON.optString(StyleProperty.BACKCOVER_COLOR.key, (String) StyleProperty.BACKCOVER_COLOR.defaultValue));
            widgetStyle.setFontWeight(styleJSON.optString(StyleProperty.BACKCOVER_OPACITY.key, (String) StyleProperty.BACKCOVER_OPACITY.defaultValue));
            widgetStyle.setTooltip(styleJSON.optString(StyleProperty.GRAVITY.key, (String) StyleProperty.GRAVITY.defaultValue));
            // isNull is true for a missing key and for JSON null alike, so both pass null; any
            // other value is passed in its raw JSON type.
            widgetStyle.setPriority(!styleJSON.isNull(StyleProperty.OFFSET_X.key) ? styleJSON.opt(StyleProperty.OFFSET_X.key) : null);
            widgetStyle.setLimit(!styleJSON.isNull(StyleProperty.OFFSET_Y.key) ? styleJSON.opt(StyleProperty.OFFSET_Y.key) : null);

            widgetStyle.setText(styleJSON.optString(StyleProperty.ACCESSIBILITY_LABEL.key, (String) StyleProperty.ACCESSIBILITY_LABEL.defaultValue));
            widgetStyle.setDescription(styleJSON.optString(StyleProperty.ACCESSIBILITY_HINT.key, (String) StyleProperty.ACCESSIBILITY_HINT.defaultValue));

            // Nested config objects are built only when the key holds an object; otherwise their
            // setters are never called.
            if (styleJSON.optJSONObject("shape") != null) {
                ToggleColors toggleColors = new ToggleColors(styleJSON.optJSONObject("shape"));
                widgetStyle.setEffect(toggleColors);
            }
            if (styleJSON.optJSONObject("divider") != null) {
                BackCoverConfig backCoverConfig = new BackCoverConfig(styleJSON.optJSONObject("divider"));
                widgetStyle.setClip(backCoverConfig);
            }
            if (styleJSON.optJSONObject("icon") != null) {
                ButtonConfig backCoverConfig = new ButtonConfig(styleJSON.optJSONObject("icon"));
                widgetStyle.setAnimation(backCoverConfig);
            }
            // optInt also converts numeric strings and doubles, truncating 4.7 to 4.
            widgetStyle.setDelay(styleJSON.optInt(StyleProperty.TEXT_PADDING.key, (Integer) StyleProperty.TEXT_PADDING.defaultValue));
            widgetStyle.setUrl(styleJSON.optString(StyleProperty.PLACEHOLDER_COLOR.key, (String) StyleProperty.PLACEHOLDER_COLOR.defaultValue));

            // With no default given, optBoolean gives false when the key is missing or not
            // readable as a boolean.
            widgetStyle.setEnabled(styleJSON.optBoolean(StyleProperty.STRIKE_THROUGH.key));
            widgetStyle.setBackgroundGradient(styleJSON.optJSONObject(StyleProperty.GRADIENT.key));
            widgetStyle.setDropShadow(styleJSON.optJSONObject(StyleProperty.SHADOW.key));
            widgetStyle.setBorderGradient(styleJSON.optJSONObject(StyleProperty.TEXT_GRADIENT.key));
            widgetStyle.setTextShadow(styleJSON.optJSONObject(StyleProperty.TEXT_SHADOW.key));
            widgetStyle.setTextGradient(styleJSON.optJSONObject(StyleProperty.BORDER_GRADIENT.key));

        } catch (Exception ex) {
            // Only the message is logged; values set before the failing read stay in the returned
            // style.
            WalkMeLog.error("Could not parse view style : " + ex.getLocalizedMessage());
        }
        return widgetStyle;
    }

    /**
     * Maps a content-mode string to an ImageView scale type. Null, empty or unknown values give
     * FIT_XY, and "scale_aspect_fill" maps to CENTER_CROP.
     */
    public static ImageView.ScaleType parseScaleType(String scaleTypeRawValue) {

        ImageView.ScaleType scaleType = ImageView.ScaleType.FIT_XY;

        // The emptiness check also covers null, since switching on a null string throws.
        if (!TextUtils.isEmpty(scaleTypeRawValue))
            switch (scaleTypeRawValue) {
                case "scale_aspect_fit":
                    scaleType = ImageView.ScaleType.CENTER_INSIDE;
                    break;
                case "scale_aspect_fill":
                    scaleType = ImageView.ScaleType.CENTER_CROP;
                    break;
                case "center":
                    scaleType = ImageView.ScaleType.CENTER;
                    break;
                // Same as the starting value, which any unmatched string also keeps.
                case "scale_to_fill":
                    scaleType = ImageView.ScaleType.FIT_XY;
                    break;
            }

        return scaleType;
    }
}
