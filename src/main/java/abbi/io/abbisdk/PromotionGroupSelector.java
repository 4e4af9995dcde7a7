/*
 * Keeps one promotion per group. groupByGroups indexes eligible promotions under every group id
 * they list. selectPromotions then picks one winner per group, taken from the saved choice, then
 * from an existing stored status, then from a random draw, and returns all the other members so
 * the caller can drop them. Random winners are written to the preference store, so later runs keep
 * the same pick.
 */
package abbi.io.abbisdk;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionGroupSelector {
    /**
     * A promotion is eligible in native state or when its enabled flag is true. It is added to the
     * list of each group it names, so one promotion can sit in several lists. Promotions with no
     * groups array do not appear in the map.
     */
    public static Map<String, List<JSONObject>> groupByGroups(List<JSONObject> promotions) {
        Map<String, List<JSONObject>> groupsMap = new HashMap<>();
        for (JSONObject promotion : promotions) {
            if(SdkStateManager.getInstance().isNativeState() || promotion.optBoolean("enabled", false))
            {
                JSONArray groups = null;
                try {
                    groups = promotion.optJSONArray("groups");
                    if(groups != null) {
                        for (int i = 0; i < groups.length(); i++) {
                            List<JSONObject> groupedPromotions = groupsMap.get(groups.getString(i));
                            if (groupedPromotions == null) {
                                groupedPromotions = new ArrayList<>();
                            }
                            groupedPromotions.add(promotion);
                            groupsMap.put(groups.getString(i), groupedPromotions);
                        }
                    }
                }catch (Exception e)
                {
                    // A failure partway through a groups array keeps the groups already added and
                    // moves on to the next promotion.
                    WalkMeLog.error(e.getMessage());
                }
            }
        }

        return groupsMap;
    }

    public static List<JSONObject> selectPromotions(List<JSONObject> promotions) {
        Map<String, List<JSONObject>> groupedPromotions = PromotionGroupSelector.groupByGroups(promotions);
        Map<String, String> savedSelectedPromotions = AbbiPreferenceStore.getInstance().loadGroupPromotions();

        List<JSONObject> toRemovePromotions = new ArrayList<>();

        try {
            for (String groupId : groupedPromotions.keySet()) {
                List<JSONObject> currentPromotionGroup = groupedPromotions.get(groupId);
                if (currentPromotionGroup != null) {

                    String promotionId = savedSelectedPromotions.get(groupId);
                    boolean savedPickInGroup = false;
                    for (JSONObject promotion: currentPromotionGroup) {
                        if (promotion.optString("_id").equals(promotionId)) savedPickInGroup = true;
                    }
                    // A saved pick that is no longer a member of this group is discarded.
                    // Otherwise the removal loop below would queue every member of the group.
                    if (!savedPickInGroup) promotionId = null;

                    if (TextUtils.isEmpty(promotionId)) {
                        for (JSONObject promotion: currentPromotionGroup) {
                            // First fallback: the first member that already has a stored status
                            // wins. This choice is not written back to the saved map.
                            if (AbbiPreferenceStore.getInstance().getPromotionStatus(promotion.optString("_id")) != null) {
                                promotionId = promotion.optString("_id");
                                break;
                            }
                        }

                        if (TextUtils.isEmpty(promotionId)) {
                            // Last resort is a random member, which is then saved for the group.
                            // Example: saved g1→p9 with group [p1,p2,p3], none having a status; a
                            // draw of index 1 picks p2 and saves it, and p1 and p3 are returned
                            // for removal.
                            JSONObject selected = currentPromotionGroup.get(new Random().nextInt(currentPromotionGroup.size()));
                            promotionId = selected.optString("_id");
                            savedSelectedPromotions.put(groupId, promotionId);
                        }
                    }


                    String groupCampaigns = "";
                    // Each non-winner is queued for removal. A promotion that belongs to two
                    // groups is therefore returned whenever the other group picked a different
                    // member.
                    for (JSONObject promotion: currentPromotionGroup) {
                        if(promotion.optString("_id").equals(promotionId)) continue;
                        groupCampaigns = groupCampaigns.concat(String.format("%s, ", promotion.optString("_id")));
                        toRemovePromotions.add(promotion);
                    }
                    WalkMeLog.debug(String.format("Selected promotion: %s for group: %s. Filtering out promotions: %s", promotionId, groupId, groupCampaigns));
                }
            }

            // Saving happens only if the whole loop finished without an exception.
            AbbiPreferenceStore.getInstance().saveGroupPromotions(savedSelectedPromotions);
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        return toRemovePromotions;
    }
}
