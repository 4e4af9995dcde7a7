/*
 * Reads the carousel display options (page indicators, their color and swipe) from the step JSON's
 * "style" object, on top of what WidgetGroup parses. It also holds the current page index, which
 * callers set and read.
 */
package abbi.io.abbisdk;

import org.json.JSONObject;

public class CarouselStep extends WidgetGroup {

    public int pageIndex = 0;
    public boolean showIndicators;
    public String indicatorColor;
    public boolean swipeEnabled;

    /**
     * Without a "style" object every option keeps its Java default, so swipe is off. With "style"
     * present but no "enableSwipe" key, swipe defaults to true. Indicator settings are read only
     * when a nested "indicators" object exists.
     */
    public CarouselStep(JSONObject json, String actionClassName) {
        super(json, actionClassName);
        try {
            JSONObject styleJson = json.optJSONObject("style");
            if (styleJson != null) {
                JSONObject indicatorJson = styleJson.optJSONObject("indicators");
                if (indicatorJson != null) {
                    this.showIndicators = indicatorJson.optBoolean("show");
                    this.indicatorColor = indicatorJson.optString("color");
                }
                this.swipeEnabled = styleJson.optBoolean("enableSwipe", true);
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    /**
     * Returns null only when no "indicators" object was read. Otherwise the stored text is trimmed
     * and parsed at full alpha (1.0).
     */
    public Integer getIndicatorColor() {
        if (this.indicatorColor != null) {
            return ViewUtils2.parseColorWithAlpha(indicatorColor.trim(), 1.0f);
        }
        return null;
    }

    public boolean isSwipeEnabled() {
        return swipeEnabled;
    }

    public boolean isShowIndicators() {
        return showIndicators;
    }
}
