/*
 * Represents one promotion parsed from JSON: identity, trigger, total and in-session caps, class,
 * revision ids, actions, labels and event settings. promotionWithData reads cls and hands the data
 * to a subtype constructor. The JSON constructor fills the shared fields and, through
 * parseTrigger, also sets the trigger on the owned PromotionEvents. Capping compares the
 * impression count held in AbbiPreferenceStore against mCap. toJson writes most fields back under
 * the keys the constructor reads, and the walkthrough checks cast this object to
 * WalkthroughPromotion.
 */
package abbi.io.abbisdk.model;

import abbi.io.abbisdk.AbbiPreferenceStore;
import abbi.io.abbisdk.DraggableMessage;
import abbi.io.abbisdk.PromotionAction;
import abbi.io.abbisdk.WalkthroughPromotion;
import abbi.io.abbisdk.WalkMeLog;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class WMPromotionObject {
    public String mPromotionId;
    public PromotionTrigger mTrigger;
    public int mCap;
    public PromotionClass mCls;
    private String mUrl;
    private int mPriority;
    private List<PromotionAction> mActions;
    private int mInSessionCap;
    private String mName;
    private String mUiType;
    private boolean mIsActive;
    private boolean mWasImpressionSent;
    private String mDirection;
    /**
     * Tri-state: null when the JSON has no accessibility object, otherwise the value of
     * requestAccessibilityFocus.
     */
    private Boolean mIsRequestAccessibilityFocus;
    private String mRevisionId;
    private long mPromotionRevisionId;
    private String mCampaignRevisionId = "";
    private ArrayList<Long> mLabels;
    private JSONObject mFrequencyObject;
    /**
     * Initialized during this() before the JSON constructor body runs, so parseTrigger can already
     * write into it.
     */
    private PromotionEvents mPromotionEventsData = new PromotionEvents();

    /**
     * Defaults kept when a key is absent: in-session cap 1, direction ltr, revision id -1, and
     * empty lists and frequency object. mTrigger and mCls stay null.
     */
    public WMPromotionObject() {
        mPromotionId = "";
        mActions = new ArrayList<>();
        mInSessionCap = 1;
        mDirection = "ltr";
        mRevisionId = "-1";
        mCampaignRevisionId = "";
        mLabels = new ArrayList<Long>();
        mFrequencyObject = new JSONObject();
    }

    public WMPromotionObject(JSONObject aJsonObject) {
        this();
        mPromotionId = aJsonObject.optString("_id");
        mTrigger = parseTrigger(aJsonObject.optInt("trigger"));
        mUrl = aJsonObject.optString("url");
        mPriority = aJsonObject.optInt("priority", 1);
        mCap = aJsonObject.optInt("cap", 1);
        // A cap of -1 means unlimited and is stored as Integer.MAX_VALUE, so didReachCappingLimit
        // stays false unless the count reaches that maximum. An absent cap gives 1.
        if (mCap == -1) mCap = Integer.MAX_VALUE;
        try {
            // optJSONObject returns null for a missing frequency key, and that null replaces the
            // empty default object.
            mFrequencyObject = aJsonObject.optJSONObject("frequency");
            if (mFrequencyObject != null) {
                JSONObject inSession = mFrequencyObject.optJSONObject("inSession");
                // The in-session cap is read only when inSession.type is impressions. For example,
                // interval 3 gives 3, -1 becomes unlimited, and any other type keeps 1.
                if (inSession != null && inSession.optString("type").equals("impressions")) {
                    mInSessionCap = inSession.optInt("interval", 1);
                    if (mInSessionCap == -1) mInSessionCap = Integer.MAX_VALUE;
                }
            }
        } catch (Exception e) {
            WalkMeLog.error("" + e.getMessage());
        }
        mName = aJsonObject.optString("name");
        mIsActive = aJsonObject.optBoolean("enabled");
        mCls = parseCls(aJsonObject.optString("cls"));
        mPromotionEventsData.setKey(aJsonObject.optString("key", ""));
        mCampaignRevisionId = aJsonObject.optString("campaign_revision_id");
        mPromotionRevisionId = aJsonObject.optLong("promotion_revision_id", 1);
        mRevisionId = aJsonObject.optString("revision_id", "-1");
        mUiType = aJsonObject.optString("ui_type");

        // Each action is parsed on its own; one that fails to build is logged and skipped, so the
        // list can be shorter than the JSON array.
        JSONArray actions = aJsonObject.optJSONArray("actions");
        if (actions != null) {
            for (int i = 0; i < actions.length(); i++) {
                try {
                    mActions.add(new PromotionAction(actions.getJSONObject(i)));
                } catch (Exception e) {
                    WalkMeLog.error("Can't add action object from JSON - " + e.getMessage());
                }
            }
        }

        if (mName == null) {
            mName = aJsonObject.optString("name");
        }

        // Falls back to the promotionID key when _id is absent or empty.
        if (TextUtils.isEmpty(mPromotionId)) {
            mPromotionId = aJsonObject.optString("promotionID");
        }

        JSONObject accessibilityObject = aJsonObject.optJSONObject("accessibility");
        mIsRequestAccessibilityFocus = accessibilityObject != null ? accessibilityObject.optBoolean("requestAccessibilityFocus") : null;
        mDirection = aJsonObject.optString("direction", "ltr");
        setLabels(aJsonObject);
    }

    /**
     * The inverse of the PromotionClass keys. An unknown or empty cls yields null, which leaves
     * every isX check false and makes promotionWithData return null.
     */
    private static PromotionClass parseCls(String aCls) {
        switch (aCls) {
            case "PROMOTION_BUILDER":
                return PromotionClass.PROMOTION;
            case "SWT_CONNECTED":
                return PromotionClass.CONNECTED;
            case "SURVEY":
                return PromotionClass.SURVEY;
            case "NATIVE_SURVEY":
                return PromotionClass.NATIVE_SURVEY;
            case "LAUNCHER":
                return PromotionClass.LAUNCHER;
            case "WALKTHROUGH":
                return PromotionClass.WALKTHROUGH;
            case "SWT":
                return PromotionClass.SWT;
            case "SWT_ACTION":
                return PromotionClass.SWT_ACTION;
            case "SWT_SPLIT":
                return PromotionClass.SPLIT;
            case "SWT_PENDING":
                return PromotionClass.PENDING;
            case "WM_DATA":
                return PromotionClass.DATA;
            case "WAIT_FOR":
                return PromotionClass.WAIT_FOR;
            default:
                return null;
        }
    }

    /**
     * Besides returning the PromotionTrigger, this sets the matching TriggerType on
     * mPromotionEventsData. Any code other than 1 or -1, including a missing trigger read as 0,
     * returns null and leaves the event trigger at DEFAULT.
     */
    private PromotionTrigger parseTrigger(int aTrigger) {
        switch (aTrigger) {
            case 1:
                mPromotionEventsData.setTrigger(PromotionEvents.TriggerType.STATIC);
                return PromotionTrigger.STATIC;
            case -1:
                mPromotionEventsData.setTrigger(PromotionEvents.TriggerType.TRIGGER_API);
                return PromotionTrigger.TRIGGER_API;
            default:
                return null;
        }
    }

    /**
     * Factory keyed on cls: PROMOTION, SURVEY and NATIVE_SURVEY build a PromotionStep, LAUNCHER
     * builds a DraggableMessage, and SWT and WALKTHROUGH build a WalkthroughPromotion, each given
     * the version (0 when absent). Every other or unknown cls returns null, so callers must check
     * the result.
     */
    public static WMPromotionObject promotionWithData(JSONObject aData) {
        int version = aData.optInt("version");
        PromotionClass aCls = parseCls(aData.optString("cls"));
        WMPromotionObject result = null;

        if (aCls != null) {
            switch (aCls) {
                case PROMOTION:
                case SURVEY:
                case NATIVE_SURVEY:
                    result = new PromotionStep(aData, version, "");
                    break;
                case LAUNCHER:
                    result = new DraggableMessage(aData, version, "");
                    break;
                case SWT:
                case WALKTHROUGH:
                    result = new WalkthroughPromotion(aData, version);
                    break;
                case CONNECTED:
                case DATA:
                case PENDING:
                case SPLIT:
                case SWT_ACTION:
                    break;
                default:
                    break;
            }
        }

        return result;
    }

    /**
     * Labels are appended in order. If an element cannot be read as a long, the loop stops there
     * and the labels already added are kept.
     */
    private void setLabels(JSONObject aPromotionObject) {
        try {
            JSONArray labels = aPromotionObject.optJSONArray("campaign_labels");
            if (labels != null) {
                for (int i = 0; i < labels.length(); i++) {
                    mLabels.add(labels.getLong(i));
                }
            }
        } catch (Exception e) {
            WalkMeLog.error("Failed to handle with promotion label " + e.getMessage());
        }
    }

    /**
     * Example: with mCap 3, a stored count of 3 returns true and a count of 2 returns false.
     */
    public boolean didReachCappingLimit() {
        int campaignImpressionCount = AbbiPreferenceStore.getInstance().getImpressionCount(mPromotionId);
        return (campaignImpressionCount >= mCap);
    }

    public int getPromotionCount() {
        return AbbiPreferenceStore.getInstance().getImpressionCount(mPromotionId);
    }

    public List<PromotionAction> getActions() {
        return mActions;
    }

    public String getCampaignRevisionId() {
        return mCampaignRevisionId;
    }

    public int getCap() {
        return mCap;
    }

    public PromotionClass getCls() {
        return mCls;
    }

    public String getDirection() {
        return mDirection;
    }

    public int getInSessionCap() {
        return mInSessionCap;
    }

    public Boolean getIsRequestAccessibilityFocus() {
        return mIsRequestAccessibilityFocus;
    }

    public ArrayList<Long> getLabels() {
        return mLabels;
    }

    public String getName() {
        return mName;
    }

    public int getPriority() {
        return mPriority;
    }

    public PromotionEvents getPromotionEventsData() {
        return mPromotionEventsData;
    }

    public String getPromotionId() {
        return mPromotionId;
    }

    public long getPromotionRevisionId() {
        return mPromotionRevisionId;
    }

    public PromotionTrigger getTrigger() {
        return mTrigger;
    }

    public String getUrl() {
        return mUrl;
    }

    public boolean isActive() {
        return mIsActive;
    }

    /**
     * Relies on every walkthrough or SWT instance being a WalkthroughPromotion; the cast is only reached
     * after isWalkthrough is true.
     */
    public boolean isCampaignHasAutoSteps() {
        boolean hasAutoSteps = false;

        if (isWalkthrough()) {
            for (PromotionStep step : ((WalkthroughPromotion) this).getSteps()) {
                // Stops at the first step with automation; an empty step list gives false.
                if (step.hasAutomation()) {
                    hasAutoSteps = true;
                    break;
                }
            }
        }

        return hasAutoSteps;
    }

    /**
     * True only for a walkthrough whose current step exists and passes isStepTypeZeroOrOne; any
     * exception gives false.
     */
    public boolean isCurrentStepWT() {
        try {
            // The cast runs before the isWalkthrough check, so for non-WalkthroughPromotion objects it
            // throws, gets logged, and false is returned.
            PromotionStep step = ((WalkthroughPromotion) this).getCurrentStep();
            return isWalkthrough() && step != null && step.isStepTypeZeroOrOne();
        } catch (Exception e) {
            WalkMeLog.error("" + e.getMessage());
        }

        return false;
    }

    public boolean isLauncher() {
        return mCls == PromotionClass.LAUNCHER;
    }

    public boolean isNativeSurvey() {
        return mCls == PromotionClass.NATIVE_SURVEY;
    }

    public boolean isSWT() {
        return mCls == PromotionClass.SWT;
    }

    public boolean isShoutout() {
        return mCls == PromotionClass.PROMOTION;
    }

    /**
     * Both WALKTHROUGH and SWT count here, whereas isSWT matches SWT alone.
     */
    public boolean isWalkthrough() {
        return (mCls == PromotionClass.WALKTHROUGH) || (mCls == PromotionClass.SWT);
    }

    public void setCls(PromotionClass aCls) {
        mCls = aCls;
    }

    /**
     * The only writer of mWasImpressionSent, and it only ever sets the flag to true; unlike the
     * impression count in AbbiPreferenceStore, the flag lives on this object.
     */
    public void setImpressionSent() {
        mWasImpressionSent = true;
    }

    public void setPromotionId(String aPromotionId) {
        mPromotionId = aPromotionId;
    }

    /**
     * mInSessionCap, mLabels, mCampaignRevisionId and the accessibility flag are not written, and
     * a null cls or trigger is left out.
     */
    public JSONObject toJson() {
        JSONObject promotionJson = new JSONObject();

        try {
            if (mCls != null) {
                promotionJson.put("cls", mCls.getKey());
            }

            if (mTrigger != null) {
                promotionJson.put("trigger", mTrigger.getValue());
            }

            promotionJson.put("key", mPromotionEventsData.getKey());
            // _id is written as a number, 0 when empty. A non-numeric id throws
            // NumberFormatException, which is caught below, so the result then holds only cls,
            // trigger and key.
            promotionJson.put("_id", TextUtils.isEmpty(mPromotionId) ? 0 : Long.parseLong(mPromotionId));
            promotionJson.put("url", mUrl);
            promotionJson.put("priority", mPriority);
            promotionJson.put("cap", mCap);
            promotionJson.put("name", mName);
            promotionJson.put("enabled", mIsActive);
            promotionJson.put("promotion_revision_id", mPromotionRevisionId);
            promotionJson.put("direction", mDirection);
            promotionJson.put("revision_id", mRevisionId);
            // A null mFrequencyObject removes the frequency key instead of writing a JSON null.
            promotionJson.put("frequency", mFrequencyObject);

            if (mUiType != null) {
                promotionJson.put("ui_type", mUiType);
            }

            JSONArray actions = new JSONArray();
            for (int i = 0; i < mActions.size(); i++) {
                // Each action serializes itself through PromotionAction.toJson, keeping list
                // order.
                actions.put(i, mActions.get(i).toJson());
            }
            promotionJson.put("actions", actions);
        } catch (Exception e) {
            WalkMeLog.error("" + e.getMessage());
        }

        return promotionJson;
    }

    @Override
    public String toString() {
        return "WMPromotionObject {" +
                "mPromotionId=" + mPromotionId +
                ", mTrigger='" + mTrigger + '\'' +
                ", mUrl=" + mUrl + '\'' +
                ", mPriority=" + mPriority + '\'' +
                ", mCap=" + mCap + '\'' +
                ", mName=" + mName +
                '}';
    }

    public boolean wasImpressionSent() {
        return mWasImpressionSent;
    }
}
