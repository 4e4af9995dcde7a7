/*
 * Turns a campaign URL into a display target holding a promotion's name and an icon route chosen
 * by the promotion's class. A URL passes through three stages: the promotion id is pulled out, the
 * promotion is looked up in the shared PromotionStore, and its class is mapped to one of the
 * ImageUrls icon constants. Any stage that finds nothing ends with a null result instead of a
 * partial target.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionClass;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.text.TextUtils;

public class PromotionRouter {

    public static class RouteTarget {

        public String name = "";
        public String route;

        public RouteTarget(String name, String route) {
            // A null name keeps the empty-string default, so getName never returns null; route is
            // stored as given and may be null.
            if (name != null) {
                this.name = name;
            }
            this.route = route;
        }

        public String getRoute() {
            return route;
        }

        public String getName() {
            return name;
        }
    }

    /**
     * Resolve a url to a RouteTarget with promotion name + icon route, or null
     * if the url does not resolve to a promotion or the promotion is not in
     * PromotionStore.
     */
    public static RouteTarget resolve(String url) {
        String promId = null;

        // Safe-start URLs are tested before promotion URLs, so a URL that matches both is parsed
        // only as a safe-start action.
        if (CampaignPresenter.isSafeStartUrl(url)) {
            SafeStartAction pUrl = new SafeStartAction(url);
            if (!TextUtils.isEmpty(pUrl.getPromotionId())) {
                promId = pUrl.getPromotionId();
            }
        } else if (CampaignPresenter.isPromotionUrl(url)) {
            // Everything after the first "promotion/" becomes the id, e.g. "x/promotion/42" gives
            // "42"; a URL with no text after it leaves promId null.
            String[] sides = url.split("promotion/");
            if (sides.length > 1) {
                promId = sides[1];
            }
        }

        if (TextUtils.isEmpty(promId)) {
            return null;
        }

        // A well-formed id can still yield null here when the promotion is not in the store.
        WMPromotionObject found = PromotionStore.getInstance().findPromotion(promId);
        if (found == null) {
            return null;
        }

        String name = found.getName();
        String imgRoute = null;
        PromotionClass cls = found.getCls();
        if (cls != null) {
            // SURVEY and NATIVE_SURVEY share one icon; any class not listed, or a null class,
            // leaves imgRoute null.
            switch (cls) {
                case WALKTHROUGH:
                    imgRoute = ImageUrls.connectedWtIcon;
                    break;
                case PROMOTION:
                    imgRoute = ImageUrls.connectedShoutoutIcon;
                    break;
                case SURVEY:
                case NATIVE_SURVEY:
                    imgRoute = ImageUrls.connectedSurveyIcon;
                    break;
                case SWT:
                    imgRoute = ImageUrls.connectedSwtIcon;
                    break;
                case LAUNCHER:
                    imgRoute = ImageUrls.connectedLauncherIcon;
                    break;
                default:
                    break;
            }
        }

        // A found promotion always gives a target, even when its class has no icon and the route
        // is null.
        return new RouteTarget(name, imgRoute);
    }
}
