/*
 * Counts promotion impressions in a CappingState held by one static instance. The state holds a
 * global count that only static-triggered promotions raise, a per-promotion count map and the time
 * of the last impression. updateImpression stamps the time before recording the impression.
 * resetCapping zeroes the counts but keeps the same map object, while replaceCapping swaps in a
 * fresh state. startSampling and stopSampling schedule and cancel the promotion manager's refresh,
 * and stopping also clears the last-impression time to 0.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionTrigger;

import java.util.HashMap;
import java.util.Map;

public class ImpressionTracker {

    public static final ImpressionTracker instance = new ImpressionTracker();
    public CappingState capping = new CappingState();



    /**
     * Shared singleton instance.
     *
     * @return Singleton instance.
     */
    public static ImpressionTracker getInstance() {
        return instance;
    }

    /**
     * The global counter rises only for STATIC triggers, but every call adds one to this
     * promotion's map entry. The first impression for an id stores 1, the second stores 2.
     */
    public final void recordImpression(String promotionId, PromotionTrigger trigger) {
        if (trigger == PromotionTrigger.STATIC) {
            CappingState.addImpressions(capping, 1);
            WalkMeLog.verbose("increaseImpressionsCounter() -- promotion : " + promotionId + " , static, increase capping. cap= %d",
                    CappingState.getImpressionCount(capping));
        }
        int promotionImpressions = capping.getImpressionsByPromotion().containsKey(promotionId) ?
                capping.getImpressionsByPromotion().get(promotionId) : 0;
        capping.getImpressionsByPromotion().put(promotionId, promotionImpressions + 1);
    }

    public CappingState getCapping() {
        return capping;
    }

    public void updateImpression(String promotionId, PromotionTrigger trigger) {
        // The timestamp comes from currentTimeSeconds, so it is in seconds, and it is written on
        // every update whatever the trigger.
        CappingState.setLastImpressionTimestamp(capping, ViewUtils2.currentTimeSeconds());
        WalkMeLog.verbose("updateLastImpressionTimestamp() new timestamp: %s", CappingState.getLastImpressionTimestamp(capping));
        this.recordImpression(promotionId, trigger);
    }

    /**
     * The timestamp and the map object itself are kept. Anyone holding the map from
     * getImpressionsByPromotion sees it emptied.
     */
    public void resetCapping() {
        CappingState.setImpressionCount(capping, 0);
        capping.getImpressionsByPromotion().clear();
    }

    /**
     * Unlike resetCapping, this also drops the timestamp. Code still holding the old state or its
     * map keeps the old values.
     */
    public void replaceCapping() {
        capping = new CappingState();
    }

    public void startSampling() {
        try {
            WalkMeLog.debug("startSampling() called.");
            PromotionManager3.getInstance().scheduleRefresh();
        } catch (Exception e) {
            WalkMeLog.debug("startSampling#run() error: " + e.getMessage());
        }
    }

    public void stopSampling() {
        try {
            PromotionManager3.getInstance().cancelRefresh();
            WalkMeLog.debug("stopSampling() called. Stopping PromotionDecider.");
            // The timestamp is cleared only if cancelRefresh returned normally, because both calls
            // share the try block.
            CappingState.setLastImpressionTimestamp(capping, 0L);
        } catch (Exception e) {
            WalkMeLog.error("stopSampling#run() error: " + e.getMessage());
        }
    }

    /**
     * A plain mutable holder. Its static helpers take the state explicitly and return what they
     * wrote or the new total. For example, addImpressions on a count of 3 with i = 1 stores and
     * returns 4.
     */
    public static class CappingState {
        public int impressionCount;
        public long lastImpressionTimestamp;
        public Map<String, Integer> impressionsByPromotion = new HashMap<>();

        public CappingState() {
        }

        public Map<String, Integer> getImpressionsByPromotion() {
            return this.impressionsByPromotion;
        }

        public int getImpressionCountValue() {
            return this.impressionCount;
        }

        public static int setImpressionCount(CappingState cappingState, int impressionCount) {
            cappingState.impressionCount = impressionCount;
            return impressionCount;
        }

        public static long getLastImpressionTimestamp(CappingState cappingState) {
            return cappingState.lastImpressionTimestamp;
        }

        public static long setLastImpressionTimestamp(CappingState cappingState, long lastImpressionTimestamp) {
            cappingState.lastImpressionTimestamp = lastImpressionTimestamp;
            return lastImpressionTimestamp;
        }

        public static int getImpressionCount(CappingState cappingState) {
            return cappingState.impressionCount;
        }

        public static int addImpressions(CappingState cappingState, int i) {
            cappingState.impressionCount += i;
            return cappingState.impressionCount;
        }
    }


}
