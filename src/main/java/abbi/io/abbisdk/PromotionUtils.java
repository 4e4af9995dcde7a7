/*
 * Static helpers for promotions: record when one was seen, check whether one can show now, and
 * check impression caps against the app's config.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import java.util.Map;

import org.json.JSONObject;

public class PromotionUtils {

    /**
     * Stores the current epoch milliseconds under the promotion id, so each promotion keeps only
     * its latest seen time.
     */
    public static void markPromotionSeen(WMPromotionObject promotion) {
        long currentTime = System.currentTimeMillis();
        AbbiPreferenceStore.getInstance().setValue(
                "ABBI_SDK_PROMOS_SEEN_TIMESTAMP",
                String.valueOf(promotion.getPromotionId()),
                currentTime
        );
    }

    public static boolean isReady() {
        // Ready only when a current promotion exists and the SDK reports its web state.
        return PromotionManager2.getInstance().getCurrentPromotion() != null  && SdkStateManager.getInstance().isWebState();
    }

    /**
     * Caps come from max_session_static_imps, which is 3 when the key is absent. Example with a
     * cap of 3: a session total of 2 and a promotion count of 3 gives true, because the
     * per-promotion test uses > while the session test uses >=; a session total of 3 gives false.
     * Missing app data gives false. Any exception, such as a null caps object, gives true.
     */
    public static boolean isWithinCapping(final String promotionId, final ImpressionTracker.CappingState statsJson) {
        try {
            final int sessionTotal = statsJson.getImpressionCountValue();
            final Map<String, Integer> impressionsByPromotion = statsJson.getImpressionsByPromotion();

            final int promotionImpressionCount;

            // A promotion missing from the map, or mapped to null, counts as 0 impressions.
            if (impressionsByPromotion.containsKey(promotionId)) {
                Integer impressionCount = statsJson.getImpressionsByPromotion().get(promotionId);
                promotionImpressionCount = impressionCount != null ? impressionCount : 0;
            }
            else {
                promotionImpressionCount = 0;
            }

            final AppConfig appData = SdkController.getInstance().getAppData();

            if(appData == null) return false;

            JSONObject capsJson = appData.getCaps();
            final int maxCapsAllowed = capsJson.optInt("max_session_static_imps", 3);

            return !(sessionTotal >= maxCapsAllowed || promotionImpressionCount > maxCapsAllowed);
        } catch (final Exception exception) {
            WalkMeLog.error("isValidCapping failed for campaign " + promotionId + " with error: " + exception.getMessage());
            return true;
        }
    }
}
