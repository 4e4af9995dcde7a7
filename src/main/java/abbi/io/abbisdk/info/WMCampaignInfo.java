/*
 * Holds the details of one campaign: its CTA, CTA id, id and type, a WMUserData built from the
 * same inputs, and a campaign data map that keeps only the user attributes whose keys begin with
 * "survey". All values are set in the constructor and are read through getters.
 */
package abbi.io.abbisdk.info;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class WMCampaignInfo {
    private Map<String, Object> mCampaignData;
    private WMUserData mUserData;
    private String mCampaignCta;
    private String mCampaignId;
    private String mCampaignCtaId;
    private String mCampaignType;

    public WMCampaignInfo(JSONObject internalInfo, String campaignCta, String campaignCtaId, String campaignId, String campaignType, Map<String, Object> privateUserAttributes, Map<String, Object> userAttributes) {
        mCampaignCta = campaignCta;
        mCampaignId = campaignId;
        mCampaignCtaId = campaignCtaId;
        mCampaignType = campaignType;
        // userAttributes must be non-null because the loop below iterates it, and the same map
        // reference is also handed to WMUserData.
        mUserData = new WMUserData(internalInfo, privateUserAttributes, userAttributes);
        // Collect user attributes whose key starts with "survey" as campaign data
        for (Map.Entry<String, Object> entry : userAttributes.entrySet())
            if (entry.getKey() != null && entry.getKey().startsWith("survey")) {
                // The map is created on the first match, so {"survey_q1": 3, "name": "x"} yields a
                // map holding only survey_q1. With no match it stays null, and getCampaignData
                // returns null rather than an empty map.
                if (mCampaignData == null)
                    mCampaignData = new HashMap<>();
                mCampaignData.put(entry.getKey(), entry.getValue());
            }
    }

    /**
     * Returns the campaign CTA.
     */
    public String getCampaignCta() {
        return mCampaignCta;
    }

    public String getCampaignCtaId() {
        return mCampaignCtaId;
    }

    public Map<String, Object> getCampaignData() {
        return mCampaignData;
    }

    /**
     * Returns campaign ID.
     */
    public String getCampaignId() {
        return mCampaignId;
    }

    /**
     * Returns campaign type.
     */
    public String getCampaignType() {
        return mCampaignType;
    }

    public WMUserData getUserData() {
        return mUserData;
    }
}
