/*
 * Lists style attributes, each pairing its key as written in style data with a default value. The
 * default may be a String, a Double, an Integer, a Boolean or null for no default, so callers must
 * check the type of defaultValue before using it.
 */
package abbi.io.abbisdk;

public enum StyleProperty {
    POSITION("position", null),
    SHOULD_SHOW_BACK_COVER("showBackCover", "true"),
    H_ALIGN("hAlign", null),
    V_ALIGN("vAlign", null),
    H_ALIGN_ANCHOR("hAlignAnchor", null),
    V_ALIGN_ANCHOR("vAlignAnchor", null),
    H_ALIGN_OFFSET("hAlignOffset", null),
    V_ALIGN_OFFSET("vAlignOffset",null),
    TOP("top", "0"),
    BOTTOM("bottom", "0"),
    LEFT("left", "0"),
    RIGHT("right", "0"),
    MAIN_COLOR("main_color", null),
    COLOR("color", null),
    BACKGROUND_COLOR("background-color", null),
    BACKCOVER_COLOR("backcover_color", null),
    PLACEHOLDER_COLOR("placeholder-color", null),
    BACKCOVER_OPACITY("backcover_opacity", null),
    BORDER_COLOR( "border-color", null),
    BORDER_WIDTH("border-width", "0"),
    BORDER_RADIUS("border-radius", "0"),
    /**
     * BORDER_OPACITY and ASPECT_RATIO default to the Double 1.0, BORDER to Boolean true and
     * TEXT_PADDING to Integer 0, unlike the string defaults around them.
     */
    BORDER_OPACITY("border-opacity", 1d),
    CORNER_RADIUS("corner-radius", null),
    BORDER("border", true),
    X("x", "0px"),
    Y("y", "0px"),
    WIDTH("width", "0"),
    HEIGHT("height", "0"),
    OPACITY("opacity", null),
    TEXT_TRANSFORM("text-transform", "uppercase"),
    HIDE_CLOSE_BTN("hideCloseBtn", "true"),
    FONT_SIZE("font-size", "12px"),
    FONT_FAMILY("font-family", ""),
    FONT_WEIGHT("font-weight", "none"),
    FONT_FAMILY_WEIGHT("font-family-weight",  "regular"),
    FONT_STYLE("font-style", "none"),
    TEXT_DECORATION("text-decoration", "none"),
    TEXT_ALIGNMENT("text-alignment",  "center"),
    CONTENT_MODE("content_mode", "scale_to_fill"),
    GRAVITY("gravity", ""),
    OFFSET_X("offset_x", null),
    OFFSET_Y("offset_y",  null),
    ASPECT_RATIO("aspectRatio", 1d),
    ACCESSIBILITY_LABEL("accessibilityLabel", null),
    ACCESSIBILITY_HINT("accessibilityHint", null),
    TEXT_PADDING( "text-padding", 0),
    STRIKE_THROUGH("strike_through", null),
    GRADIENT("gradient", null),
    SHADOW("shadow", null),
    TEXT_GRADIENT("text-gradient", null),
    TEXT_SHADOW("text-shadow", null),
    BORDER_GRADIENT("border-gradient", null);

    /**
     * The attribute name as it appears in style data, for example border-width or font-size.
     */
    public final String key;
    public final Object defaultValue;
    StyleProperty(String key, Object defaultValue) {
        this.key = key;
        this.defaultValue = defaultValue;
    }
}
