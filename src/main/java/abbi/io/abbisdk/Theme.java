/*
 * Holds the SDK's shared UI constants: the dialog theme, colours as hex strings, a shadow colour,
 * pixel spacings and the default text size. The spacings are converted from dp once, when the
 * class is first initialised, and all fields except the two final ints can be reassigned at
 * runtime.
 */
package abbi.io.abbisdk;

import android.graphics.Color;

public class Theme {

    public static final int DIALOG_THEME = R.style.Theme_AppCompat_Light_Dialog_Alert;

    /**
     * Colour strings use #RRGGBB or #AARRGGBB form, which Color.parseColor accepts.
     */
    public static String PRIMARY_BLUE = "#338FFC";

    public static String ERROR_RED = "#d64518";

    public static String TEXT_DARK = "#222222";

    public static String VERSION_NAME = "1.4.1";

    public static String BORDER_LIGHT = "#c0c6d5";

    public static String TEXT_GRAY = "#888888";

    public static String ERROR_LIGHT_RED = "#EF5350";

    /**
     * Black at alpha 200 out of 255, about 78% opaque.
     */
    public static final int SHADOW_COLOR = Color.argb(200, 0, 0, 0);

    /**
     * Pixel values for 4, 8 and 16 dp, computed once when the class is first initialised.
     */
    public static int SPACING_SMALL = ViewUtils2.dpToPx(4);

    public static int SPACING_MEDIUM = ViewUtils2.dpToPx(8);

    public static int SPACING_LARGE = ViewUtils2.dpToPx(16);

    public static int DEFAULT_TEXT_SIZE = 15;

    public static String GREEN = "#FF00B768";

    public static String PINK = "#be6e96";

    public static String PINK_ALT = "#FFFF76A7";

    public static String DIVIDER_GRAY = "#E5E5E5";

    public static String BLUE_DARK = "#FF0062D8";

    public static String BLUE_BRIGHT = "#FF0084FF";

    public static String GRAY_LIGHT = "#cccccc";

    public static String BLUE_SKY = "#FF0078FF";

    /**
     * In 8-digit values the first pair is alpha: 0x82 is 130 out of 255, about 51% opacity.
     */
    public static String OVERLAY_DARK = "#82333333";

    public static String TEXT_DARK_ALT = "#FF333333";

    public static String OVERLAY_BLACK = "#4D000000";

    public static String OVERLAY_WHITE = "#f0ffffff";

    public static String PINK_RED = "#ff0960";

    public static String GRAY_DARK = "#FF3B3B3B";

    public static String GRAY_MID = "#FF939393";

    public static String PINK_LIGHT = "#FF7BB0";

    public static String YELLOW = "#FFEF00";

    public static String GREEN_MINT = "#FF1CD986";

    public static String BLUE_DEEP = "#0006ee";

    public static String PINK_DARK = "#FF6B0B3E";

    public static String WHITE = "#FFFFFF";

    public static String YELLOW_LIGHT = "#FFE235";

    public static String GRAY_CHARCOAL = "#313131";

    public static String BLUE_LINK = "#FF0058CB";

    /**
     * Main bubble colours by state, and the colours of its "!" badge.
     */
    public static String IDLE_BUBBLE = "#338FFC";

    /**
     * The state and badge colours repeat earlier values: idle matches PRIMARY_BLUE, active GREEN,
     * disabled GRAY_MID, capture PINK_RED, badge text WHITE and badge background ERROR_RED. They
     * are separate non-final fields, so reassigning one does not change the other.
     */
    public static String ACTIVE_BUBBLE = "#FF00B768";

    public static String DISABLED_BUBBLE = "#FF939393";

    public static String CAPTURE_BUBBLE = "#ff0960";

    public static String BADGE_TEXT = "#FFFFFF";

    public static String BADGE_BACKGROUND = "#d64518";

}
