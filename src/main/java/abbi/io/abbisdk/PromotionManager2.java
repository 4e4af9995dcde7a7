/*
 * Holds the single shared promotion store: the raw promo JSON, a PromotionManager4 built from it,
 * and flags that defer showing the current and connected promotions. Nearly every accessor
 * forwards to dataSource and falls back to null, 0, an empty list or an empty map when no data
 * source exists, so setPromoData or restartPromoData must run first for those calls to have any
 * effect. updateFlags marks promotions as pending according to the allowed and hidden flags.
 * restorePending later presents whichever one is still pending through PromotionManager3 and sets
 * its flag back to true.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class PromotionManager2 {
    /**
     * Created eagerly; the public field and getInstance hand out the same object.
     */
    public static final PromotionManager2 instance = new PromotionManager2();

    public static PromotionManager2 getInstance() {
        return instance;
    }

    // json
    public JSONObject promoData = new JSONObject();

    /**
     * Null until setPromoData or restartPromoData succeeds, and null again after resetPromoData;
     * hasPromoData reports exactly this.
     */
    public PromotionManager4 dataSource;

    /**
     * Re-presented by showCurrentPromotion when isLauncherShown is false.
     */
    public WMPromotionObject currentPromotion;
    /**
     * Re-presented by showConnectedPromotion when isPromotionShown is false.
     */
    public WMPromotionObject connectedPromotion;

    public boolean isPromoAllowed = false;
    /**
     * Both shown flags start true, meaning nothing is pending; only updateFlags sets them false.
     */
    public boolean isPromotionShown = true;
    public boolean isWalkthroughHidden = false;
    public boolean isLauncherShown = true;

    public String getPromoValue(String index) {
        if (dataSource != null) {
            return dataSource.getPromotionTag(index);
        }
        return null;
    }

    public void clearCache() {
        if (dataSource != null) {
            dataSource.clearPromotionLists();
        }
    }

    public void storePromotion(WMPromotionObject promotionObject) {
        if (dataSource != null) {
            dataSource.prefetchPromotion(promotionObject);
        }
    }

    public void storeLong(String timestampKey, long time) {
        if (dataSource != null) {
            dataSource.updateTimestamp(timestampKey, time);
        }
    }

    public void storeString(String timestampKey, String teamId) {
        if (dataSource != null) {
            dataSource.setPromotionTag(timestampKey, teamId);
        }
    }

    /**
     * promoData is replaced before the PromotionManager4 constructor runs, so if that constructor
     * throws, promoData holds the new JSON while dataSource keeps its previous value. Persisting
     * to SecuredStorage is skipped in native state.
     */
    public synchronized void setPromoData(JSONObject data, boolean updateFromData) {
        try {
            // keep promo json
            promoData = data;
            dataSource = new PromotionManager4(promoData, updateFromData);
            // only on update on normal usage
            if (!SdkStateManager.getInstance().isNativeState()) {
                SecuredStorage.getInstance().save("PROMOTION_DATA", data.toString());
            }
        } catch (Exception e) {
            WalkMeLog.error("setPromoData() crashed. error: " + e.getMessage());
        }
    }

    public void setWalkthroughHidden(boolean swtHiddenState) {
        this.isWalkthroughHidden = swtHiddenState;
    }

    public long getLong(String index) {
        if (dataSource != null) {
            return dataSource.getPromotionTime(index);
        }
        // With no data source every timestamp reads as 0.
        return 0;
    }

    public final void showPromotion(WMPromotionObject currentPromo) {
        if (currentPromo != null) {
            // A null promotion does nothing. A launcher promotion is dropped while a launcher is
            // already active; any other promotion is presented with its own trigger.
            if (currentPromo.isLauncher() && PromotionManager3.getInstance().isLauncherActive()) {
                return;
            }
            PromotionManager3.getInstance().presentCampaign(currentPromo, currentPromo.getPromotionEventsData().getTrigger());
        }
    }

    public void setPromoAllowed(boolean isPromoAllowed) {
        this.isPromoAllowed = isPromoAllowed;
    }

    public WMPromotionObject getCurrentPromotion() {
        return currentPromotion;
    }

    public WMPromotionObject getPromotion(String campaignId) {
        if (dataSource != null) {
            return dataSource.getPromotion(campaignId);
        }
        return null;
    }

    public void cachePromotion(WMPromotionObject promotion) {
        if (dataSource != null) {
            dataSource.prefetchActionLinks(promotion);
        }
    }

    public List<String> getPromoKeys() {
        if (dataSource != null) {
            return dataSource.getLauncherIds();
        }
        return new ArrayList<>();
    }

    public List<String> getPromoList(String launcherId) {
        if (dataSource != null) {
            List<String> result = dataSource.getTriggerKeyPromotions(launcherId);
            // A null list from the data source becomes an empty list, so callers can iterate
            // without a null check.
            if (result != null) {
                return result;
            }
        }
        return new ArrayList<>();
    }

    public void setCurrentPromotion(WMPromotionObject currentPromotion) {
        // Passing null clears the field through clearCurrentPromotion.
        if (currentPromotion == null) {
            clearCurrentPromotion();
        } else {
            this.currentPromotion = currentPromotion;
        }
    }
    // map
    public Map<Map<String, String>, String> getPromoMap() {
        // Keys are string-to-string maps, each mapped to a string, as returned by
        // getOnboardingGoals; an empty HashMap is returned when no data is loaded.
        if (dataSource != null) {
            return dataSource.getOnboardingGoals();
        }
        return new HashMap<>();
    }

    public void setConnectedPromotion(WMPromotionObject connectedPromotion) {
        this.connectedPromotion = connectedPromotion;
    }

    public void removePromo(String promoId) {
        if (dataSource != null) {
            // Forwards the id to markPromotionDisplayed; nothing is removed in this class.
            dataSource.markPromotionDisplayed(promoId);
        }
    }

    public String getPromoSessionId() {
        if (dataSource != null) {
            return dataSource.getContextId();
        }
        return null;
    }

    public void setPromoSession(String sessionId) {
        if (dataSource != null) {
            // Forwards the id to removeLauncherPromotion; no session value is stored here.
            dataSource.removeLauncherPromotion(sessionId);
        }
    }

    public List<String> getPromoKeysList() {
        if (dataSource != null) {
            return dataSource.getStaticIds();
        }
        return new ArrayList<>();
    }

    public void setPromoValue(String key) {
        if (dataSource != null) {
            // Forwards the key to removeStaticPromotion.
            dataSource.removeStaticPromotion(key);
        }
    }

    public final void resetDataCache() {
        // Its only effect is to start ImpressionTracker sampling.
        ImpressionTracker.getInstance().startSampling();
    }

    public void onDataFetched() {
        // The default-mode line is always logged; the simulate line is added in native state.
        // Sampling starts before the DATA_FETCHED event goes out with a null payload.
        WalkMeLog.info("====================== DEFAULT  MODE ====================");
        if (SdkStateManager.getInstance().isNativeState()) {
            WalkMeLog.info("====================== SIMULATE  MODE ====================");
        }
        // start data sample timer
        resetDataCache();
        // notify listeners
        EventBroadcaster.getInstance().dispatch("walkme.sdk.DATA_FETCHED", null);
    }

    public void restorePending() {
        // The connected promotion is handled before the current one, so it is presented first.
        if (!isPromotionShown()) {
            showConnectedPromotion();
        }
        if (!isLauncherShown()) {
            showCurrentPromotion();
        }
    }

    public final boolean isWalkthroughHidden() {
        return isWalkthroughHidden;
    }

    public final boolean isLauncherShown() {
        return isLauncherShown;
    }

    public final boolean isPromoAllowed() {
        return this.isPromoAllowed;
    }

    public final boolean isPromotionShown() {
        return this.isPromotionShown;
    }

    public boolean hasPromoData() {
        return dataSource != null;
    }

    public void flushPromo() {
        if (dataSource != null) {
            dataSource.notifyDataFetched();
        }
    }

    public void clearCurrentPromotion() {
        this.currentPromotion = null;
    }

    public void clearConnectedPromotion() {
        this.connectedPromotion = null;
    }

    public void resetPromoData() {
        promoData = new JSONObject();
        // After this call, accessors return their defaults, and restartPromoData would rebuild
        // from the empty JSON.
        dataSource = null;
    }

    public void restartPromoData() {
        try {
            // Rebuilds from the stored promoData with updateFromData false, and does not write to
            // SecuredStorage.
            dataSource = new PromotionManager4(promoData, false);
        } catch (Exception e) {
            WalkMeLog.error("restartPromoData() crashed. error: " + e.getMessage());
        }
    }

    public void showCurrentPromotion() {
        if (!isLauncherShown) {
            // The flag is set to true even when currentPromotion is null, because showPromotion
            // ignores null, so a pending state is consumed only once.
            showPromotion(currentPromotion);
            isLauncherShown = true;
        }
    }

    public void showConnectedPromotion() {
        if (!isPromotionShown) {
            showPromotion(connectedPromotion);
            isPromotionShown = true;
        }
    }

    public void updateFlags() {
        // Flags are only lowered here. For example, with allowed=false and hidden=false both flags
        // become false, and restorePending then shows the connected promotion and then the current
        // one.
        if (!isPromoAllowed()) {
            this.isPromotionShown = false; // if we don't know the status then we should show it after it is allowed
        }
        if (!isWalkthroughHidden()) {
            this.isLauncherShown = false;
        }
    }
}
