/*
 * Turns the server's campaign list into cached content, prefetched assets and ranked id lists. The
 * constructor applies the context, keeps the promotions that are displayable or have a trigger
 * key, and either fetches their content (loadPromotions, fetchUpdatedPromotion) or rebuilds it
 * from the cache (storeAllPromotions). Each result passes through mergePromotionData, which sorts
 * it into the launcher or static list, records a PageState and the trigger key, prefetches images
 * and linked promotions, and counts it in fetchedCount. When that count reaches expectedCount,
 * both lists are sorted by position and completion is reported, and stale cached content is later
 * removed.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionClass;
import abbi.io.abbisdk.model.PromotionEvents;
import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.PromotionTrigger;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.text.TextUtils;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches all the promotions from ABBI server and manages their priority and frequency limitations
 */
public class PromotionManager4
{
    /**
     * Maps an API trigger key to the ids of promotions carrying that key, in the order
     * addPromotionByKey saw them; a plain HashMap, so the lists are only synchronized if the
     * caller does it.
     */
    public final Map<String, List<String>> triggerKeyPromotions = new HashMap<>();


    /**
     * A missing "__ctx__" object makes getJSONObject throw, which the outer catch only logs, so no
     * promotion is loaded and no completion is signalled in that case.
     */
    public PromotionManager4(JSONObject data, boolean shouldHandle)
    {

        try
        {
            // The context is applied before any promotion is handled, so element state and the
            // evaluator's context are in place when promotions are built.
            JSONObject ctx = data.getJSONObject("__ctx__");
            ConfigData configData = new ConfigData(ctx);
            saveContext(configData);
            PromotionEvaluator.getInstance().setContext(configData);

            contextId = configData.getSessionCount();

            // A missing "*" array is treated like an empty list: completion is broadcast at once
            // in the else branch.
            JSONArray promos = data.optJSONArray("*") ;
            if (promos != null) {
                List<JSONObject> jsonPromotions = new ArrayList<>() ;
                StringBuilder logString = new StringBuilder() ;
                logString.append("List of campaigns received:\n") ;
                for (int i = 0; i < promos.length(); i++) {
                    JSONObject promotion = promos.getJSONObject(i) ;
                    logString.append(buildCampaignSummary(i, promotion)) ;
                    jsonPromotions.add(promotion) ;
                }
                if (!jsonPromotions.isEmpty())
                    WalkMeLog.info(logString.toString()) ;
                // The two filters return the same JSONObject instances, and JSONObject keeps
                // Object's identity equality, so the union drops an entry found by both filters
                // but keeps two distinct objects even with equal content; the HashSet also loses
                // the server order, which sortByPriority later restores.
                List<JSONObject> visibleProms = filterDisplayable(jsonPromotions) ;
                List<JSONObject> keyedPromotions = filterByKey(jsonPromotions) ;
                List<JSONObject> uniquePromotions = unionPromotions(visibleProms, keyedPromotions);
                // Completion later fires when fetchedCount equals this number; each merged
                // promotion or failed fetch adds one to the count.
                expectedCount = uniquePromotions.size() ;

                // With nothing to load, completion is broadcast here, because mergePromotionData
                // never runs and so never reaches its own completion check. Otherwise content is
                // fetched from the network when shouldHandle is false or the SDK is in native
                // state, and read only from the cache when it is not.
                if (expectedCount == 0) {
                    notifyDataFetched();
                }
                else if (!shouldHandle || SdkStateManager.getInstance().isNativeState())
                    loadPromotions(uniquePromotions);
                else
                    storeAllPromotions(uniquePromotions);
                // Passed the full unfiltered list, so an onboarding attribute is cleared only for
                // a promotion absent from the whole response, not for one that was merely filtered
                // out.
                cleanupOnboardingAttributes(jsonPromotions);
            }
            else {
                notifyDataFetched();
            }

        } catch (Exception ex)
        {
            WalkMeLog.error("failed to get data " + ex.getMessage());
        }
    }

    /**
     * Provides user with a string summary of fetched promotion for logging
     * @param index the promotion's index in the list
     * @param promo the promotion object
     * @return string summary to show in log
     */
    public final String buildCampaignSummary(int index, JSONObject promo) {
        // Example: index 0, id "42", cap -1, no key, no priority, seen twice gives "1. \tCampaign
        // 42 with unlimited impressions with priority 1 was seen 2 times\n", followed by the
        // optional lines below.
        StringBuilder promoLog = new StringBuilder() ;

        String promotionId = promo.optString("_id") ;
        int promoCap = promo.optInt("cap", 1) ;
        // A cap of -1 means no impression limit here and in filterDisplayable; a missing cap
        // defaults to 1.
        String capMessage = promoCap == -1 ? "unlimited impressions" :
                                            "impression limit " + promoCap ;
        String key = promo.optString("key") ;
        promoLog.append(index + 1).append(". \tCampaign ").append(promotionId)
                .append(" with ")
                .append(capMessage)
                .append(TextUtils.isEmpty(key)? "" : " with API trigger key " + key)
                .append(" with priority " + promo.optInt("priority", 1)) ;

        int impressionCount = AbbiPreferenceStore.getInstance().getImpressionCount(promotionId) ;
        promoLog.append(" was seen ")
                .append(impressionCount)
                .append(" times\n") ;

        boolean firstSeen = AnalyticsManager.getInstance().isPromoUnseen(promotionId) ;
        if (firstSeen) {
            promoLog
                    .append("\tCampaign ")
                    .append(promotionId)
                    .append(" was seen in a previous session\n") ;
        }

        ArrayList<String> buttonsWereTapped = CtaTracker.getInstance().getTriggeredTargets(promotionId) ;
        if (!buttonsWereTapped.isEmpty())
            promoLog
                    .append("\tCampaign ")
                    .append(promotionId)
                    .append(" was interacted by these CTAs: ")
                    .append(buttonsWereTapped)
                    .append("\n") ;
        return promoLog.toString();
    }

    /**
     * Set once per constructor run to the size of the union of promotions; fetchedCount is
     * compared against it with ==.
     */
    public int expectedCount;
    /**
     * Ids of static-trigger promotions that were under their cap when merged, ordered by
     * sortByPriority once the batch completes; wrapped with synchronizedList so single calls lock
     * the list.
     */
    public final List<String> staticPromotionIds = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Ids of launcher-class promotions, filled by mergePromotionData and sorted the same way as
     * the static list.
     */
    public final List<String> launcherPromotionIds = Collections.synchronizedList(new ArrayList<String>());
    public void clearPromotionLists() {
        try {
            staticPromotionIds.clear();
            launcherPromotionIds.clear();
        } catch (Exception e) {
            WalkMeLog.error("Couldn't clearAllPromotionArrays %s", e.getMessage());
        }
    }

    public String contextId;

    public String getContextId() {
        return contextId;
    }
    /**
     * Counts merged promotions plus failed updated-fetches in the current batch; atomic because it
     * is incremented from the response callbacks as well as from direct merges.
     */
    public final AtomicInteger fetchedCount = new AtomicInteger();
    /**
     * The key is the map of onboarding item uuid to completion goal for one onboarding list, and
     * the value is the id of the promotion holding that list.
     */
    public final Map<Map<String, String>, String> onboardingGoalsByPromotion = new HashMap<>();
    /**
     * Per-promotion PageState holding position, page, timestamp and tag; created or replaced in
     * mergePromotionData and only created when absent in storePromotion.
     */
    public final Map<String, PageState> promotionStates = new HashMap<>();
    /**
     * Ids whose content is in use; it guards fetchLinkedPromotion against repeat fetches and lists
     * the keys that survive the delayed cache cleanup.
     */
    public final Set<String> loadedPromotionIds = new HashSet<>();
    /**
     * Stores promotion content as a JSON string per id together with a revision id, which
     * isCachedPromotionValid checks against.
     */
    public final SecureStorage contentCache = new SecureStorage();

    public final void saveContext(ConfigData ctx)
    {
        // Element state is applied only when the context has elements; failures are logged and do
        // not stop the constructor.
        try {
            if (ctx.getElements() != null)
            {
                ElementStateManager.getInstance().applyElementState(ctx.getFilterExpressions(), ctx.getElements(), 0);
            }
        }
        catch (Exception ex)
        {
            WalkMeLog.error(ex.toString());
        }
    }

    public final void prefetchWalkthroughSteps(WalkthroughPromotion promotion) {
        List<PromotionStep> promotionSteps = promotion.getSteps();
        if (promotionSteps != null) {
            for (PromotionStep step : promotionSteps) {
                prefetchStepAssets(step);
            }
        }
    }

    public void prefetchPromotion(WMPromotionObject promotion)
    {
        // A walkthrough is prefetched step by step; any other promotion is treated as a single
        // PromotionStep, so a promotion of another type makes the cast throw.
        if (promotion.isWalkthrough())
        {
            prefetchWalkthroughSteps((WalkthroughPromotion) promotion);
        }
        else
        {
            prefetchStepAssets((PromotionStep) promotion);
        }
    }

    /**
     * Collects recursively all the widgets that are contained in widget groups
     * @param rawList list of widgets
     * @return flat list of all the widgets including inner widgets
     */
    public final List<ElementData> collectNestedItems(final List<ElementData> rawList) {
        // The result keeps every group and appends its descendants depth first after the input
        // items; for [A, G(B, H(C))] it returns [A, G, B, H, C].
        List<ElementData> allItems = new ArrayList<>(rawList);
        for (ElementData element : rawList) {
            if (element instanceof WidgetGroup) {
                List<ElementData> widgets = ((WidgetGroup) element).getWidgets();
                if (widgets != null) {
                    allItems.addAll(collectNestedItems(widgets));
                }
            }
        }
        return allItems;
    }

    public final void prefetchStepAssets(PromotionStep promotionStep)
    {
        try
        {
            List<ElementData> rawList = promotionStep.getPrimaryWidgets();
            // Works on a copy, so a null widget list becomes an empty one and the promotion's own
            // list is never altered.
            List<ElementData> items = rawList != null ? new ArrayList<>(rawList) : new ArrayList<ElementData>() ;

            if (!items.isEmpty())
            {
                List<ElementData> allItems = collectNestedItems(items);
                for (ElementData element : allItems)
                {
                    String cta = element.getCta();

                    if (element.getRichText() != null) {
                        try {
                            // Rich text holds an "ops" array; every op whose attributes carry a
                            // non-empty "link" goes through handleLink, so links inside text can
                            // also fetch linked promotions.
                            JSONArray ops = element.getRichText().optJSONArray("ops");
                            if (ops != null)
                            {
                                for (int i = 0; i < ops.length(); i++)
                                {
                                    JSONObject rtElement = ops.getJSONObject(i);
                                    JSONObject attr = rtElement.optJSONObject("attributes");
                                    if (attr != null && !attr.optString("link").isEmpty()) {
                                        handleLink(attr.optString("link"));
                                    }
                                }
                            }
                        }
                        catch (Exception ex) {
                            WalkMeLog.error("failed to get link from rich text " + ex.getMessage());
                        }
                    }
                    handleLink(cta);

                    // Images are loaded into the asset cache with no target view, only to warm the
                    // cache before display.
                    if (element.getType().equals("img"))
                    {
                        String url = element.getUrl();
                        if (!TextUtils.isEmpty(url))
                        {
                            AssetsCache.getInstance().loadImage(url, (ImageView) null);
                        }
                    }
                    else if (element.getType().equals("btn"))
                    {
                        try
                        {
                            // A button without a style or an icon object throws here and lands in
                            // the empty catch, so such buttons are skipped quietly.
                            String url = element.getStyle().optJSONObject("icon").optString("url");
                            if (!TextUtils.isEmpty(url))
                            {
                                AssetsCache.getInstance().loadImage(url, (ImageView) null);
                            }
                        }
                        catch (Exception ex)
                        {
                            // do nothing
                        }
                    }
                }
            }
        }
        catch (Exception ex)
        {
            WalkMeLog.error("Error: %s" + ex.getMessage());
        }
    }

    /**
     * Updates the timestamp stored for the promotion with this id.
     * @param promotionId  The promotion id
     * @param timestamp  The timestamp associated with this promotion
     */
    public void updateTimestamp(String promotionId, long timestamp) {

        // No state exists until the promotion has been merged or stored, and in that case the
        // timestamp is dropped.
        PageState promoState = promotionStates.get(promotionId) ;
        if (promoState != null)
            promoState.setTimestamp(timestamp);
    }


    /**
     * Fetches the promotion with the given Id, and on success stores it in the promotion manager,
     * so future calls to get promotion id will return the fetched promotion
     *
     * @param promotionId The id of the promotion
     * @param triggerType What triggered this promotion call
     */
    public final void fetchLinkedPromotion(final String promotionId, final PromotionEvents.TriggerType triggerType)
    {
        try
        {
            // The id is marked before the request goes out, so a cta pointing to this promotion
            // again, or a cycle of linked promotions, issues at most one fetch.
            if (loadedPromotionIds.contains(promotionId))
                return;
            loadedPromotionIds.add(promotionId);
            AnalyticsManager.getInstance().getPromotion(promotionId, "-1", new ResponseCallback()
            {
                @Override
                public void onError(JSONObject data, Error error)
                {
                    WalkMeLog.error("Couldn't get promotion: " + promotionId);
                    // Fall back to the cached content
                    JSONObject res = loadPromotionJson(promotionId);
                    if (res != null) {
                        storePromotionData(res, promotionId, triggerType);
                    }

                }

                @Override
                public void onResponse(JSONObject data, Map<String, List<String>> headers)
                {
                    storePromotionData(data, promotionId, triggerType);
                }
            });

        } catch (Exception ex)
        {
            WalkMeLog.printException(ex);
            WalkMeLog.error("==ERR Failed to parse linked promotion" + ex.getLocalizedMessage());
        }
    }

    private JSONObject loadPromotionJson(String promotionId) {
        return readCachedJson(promotionId);
    }

    public final void parseOnboardingGoals(String promotionId, ElementData sectionElement)
    {
        try {
            if (sectionElement instanceof WidgetGroup) {
                // Only groups whose type is "onboarding-list" are read; each direct child is cast
                // to WidgetGroup, and a non-group child throws into the catch, leaving this list
                // unrecorded.
                String type = ((WidgetGroup) sectionElement).getGroupType();
                if (type != null && type.equals("onboarding-list")) {
                    List<ElementData> items = ((WidgetGroup) sectionElement).getWidgets();
                    Map<String, String> goalsUuids = new HashMap<>();
                    if (items != null) {
                        for (ElementData element : items) {
                            String elementType = ((WidgetGroup) element).getGroupType();
                            if (elementType != null && elementType.equals("onboarding-list-item")) {
                                goalsUuids.put(element.getUuid(), element.getStyle().optString("completionGoal", ""));
                            }
                        }
                    }

                    // The goals map itself is the key, so two lists with identical uuid-to-goal
                    // entries share one entry and the later promotion id replaces the earlier.
                    onboardingGoalsByPromotion.put(goalsUuids, promotionId);

                    // The completion attribute is set only when the session has no value for it
                    // yet, so an existing value is never reset by a refetch.
                    Object current = SessionData.getInstance().getPromotions().get("oblist_" + promotionId);
                    if (current == null) {
                        ABBI.setUserAttribute("oblist_" + promotionId, GoalsManager.getInstance().getCompletionPercentage(promotionId));
                    }
                }
            }

        } catch (Exception ex) {
            WalkMeLog.error("Failed to parse goals " + ex.getMessage());
        }
    }

    public WMPromotionObject getPromotion(String promotionId)
    {
        // Returns null both when nothing is cached for the id and when the cached string fails to
        // parse.
        String stored = contentCache.getValue(promotionId);
        if (stored != null)
        {
            try
            {
                JSONObject data = new JSONObject(stored);
                return WMPromotionObject.promotionWithData(data);
            }
            catch (Exception ex)
            {
                WalkMeLog.error(ex.getMessage());
            }
        }
        return null;
    }

    public final void addPromotionByKey(String key, String promotionId)
    {
        if (!TextUtils.isEmpty(key))
        {
            // An empty or null key is ignored; the same id can be added twice if the promotion is
            // merged twice.
            if (triggerKeyPromotions.containsKey(key))
            {
                triggerKeyPromotions.get(key).add(promotionId);
            }
            else
            {
                List<String> promoList = new ArrayList<>();
                promoList.add(promotionId);
                triggerKeyPromotions.put(key, promoList);
            }
        }
    }

    public final void sortByPriority(List<String> ids, Map<String, PageState> promotions)
    {
        try
        {
            // Bubble sort in place, descending by PageState position: length passes, each
            // comparing every adjacent pair. Positions [1, 3, 2] become [3, 1, 2] and then [3, 2,
            // 1] in the first pass.
            int length = ids.size();

            for (int i = 0; i < length; i++)
            {
                int j = 0;
                while (j < length - 1)
                {
                    PageState current = promotions.get(ids.get(j));
                    PageState next = promotions.get(ids.get(j + 1));
                    // A strict > keeps equal positions in their current order, and a pair with a
                    // missing state is never swapped.
                    if (current != null && next != null && next.getPosition() > current.getPosition())
                    {
                        String temp = ids.get(j + 1);
                        ids.set(j + 1, ids.get(j));
                        ids.set(j, temp);
                    }

                    j++;
                }
            }
        }
        catch (Exception ex)
        {
            WalkMeLog.error(ex.getMessage());
        }
    }



    public static JSONObject applyPromotionMeta(JSONObject promotionData, JSONObject contentData)
    {
        try
        {
            // Meta fields from the list entry overwrite those in the content, so the server list
            // wins over cached content; "_id" is written as a number here.
            contentData.put("cap", promotionData.optInt("cap"));
            contentData.put("priority", promotionData.optInt("priority"));
            contentData.put("trigger", promotionData.optInt("trigger"));
            contentData.put("type", promotionData.optInt("type"));
            contentData.put("_id", promotionData.optLong("_id"));
            contentData.put("name", promotionData.optString("name"));
            contentData.put("enabled", promotionData.optBoolean("enabled"));
            // Actions in the content take precedence; the list entry's actions are used only when
            // the content has none.
            if (contentData.optJSONArray("actions") == null) {
                contentData.put("actions", promotionData.optJSONArray("actions"));
            }

            if (promotionData.optJSONObject("steps_filter") != null) {
                contentData.put("steps_filter", promotionData.optJSONObject("steps_filter"));
            }

            if (promotionData.optJSONObject("start_point") != null) {
                contentData.put("start_point", promotionData.optJSONObject("start_point"));
            }

            if (promotionData.optJSONObject("elements") != null) {
                contentData.put("elements", promotionData.optJSONObject("elements"));
            }

            return contentData;
        }
        catch (Exception ex)
        {
            WalkMeLog.error("Problem inserting promotion meta data to promotion object: " + ex.getMessage());
            // On failure the merged content is replaced with an empty object, so
            // mergePromotionData builds from that instead of the partial content.
            return new JSONObject();
        }
    }

    /**
     * Caches the promotion content and builds a promotion object from it
     *
     * @param promotionJson Promotion json data received from fetch
     * @param promotionId The id of the promotion
     * @param triggerType What triggered this promotion call
     */
    public final void storePromotion(JSONObject promotionJson, final String promotionId, final PromotionEvents.TriggerType triggerType)
    {
        try
        {
            if (promotionJson != null) {
                // Both id fields are stamped onto the content so later reads from the cache carry
                // the id even if the server response lacked it.
                promotionJson.put("_id", promotionId);
                promotionJson.put("promotion_id", promotionId);
                // Cached with revision "-1", the same revision value passed to getPromotion for
                // the fetch.
                contentCache.putValue(promotionId, "-1", promotionJson.toString());
                // An existing state is kept so a linked fetch does not reset the position or page
                // of a promotion already merged.
                if (!promotionStates.containsKey(promotionId)) {
                    promotionStates.put(promotionId, new PageState());
                }
                WMPromotionObject promotion = WMPromotionObject.promotionWithData(promotionJson);
                if (promotion != null) {
                    promotion.setPromotionId(promotionId);
                    promotion.getPromotionEventsData().setTrigger(triggerType);
                    // Prefetching action links may call handleLink and fetchLinkedPromotion again,
                    // recursing through chains of linked promotions until loadedPromotionIds stops
                    // repeats.
                    prefetchPromotion(promotion);
                    prefetchActionLinks(promotion);
                }

            } else {
                WalkMeLog.error("content promotion of id %s returned empty.", promotionId);
            }
        }
        catch (Exception ex) {
            WalkMeLog.error("Get promotion data by ID error: " + ex.getLocalizedMessage());
        }
    }

    /**
     * Merges promotion content data with the promotion's meta data and registers the resulting promotion
     *
     * @param contentData   Promotion content json data
     * @param promotionData Promotion json data that corresponds to a certain promotion object
     * @param cacheNewContent Whether the merged content should be cached
     */
    public final void mergePromotionData(JSONObject contentData, JSONObject promotionData, boolean cacheNewContent)
    {
        if (contentData == null) {
            return;
        }
        try
        {
            // The id comes from the server list entry, not from the content, and is stamped onto
            // the content before the meta merge.
            String promotionId = promotionData.optString("_id");
            contentData.put("promotion_id", promotionId);
            // The returned object replaces contentData, which matters when the merge failed and an
            // empty object came back.
            contentData = applyPromotionMeta(promotionData, contentData);

            WMPromotionObject current = WMPromotionObject.promotionWithData(contentData);

            if (current != null)
            {
                loadedPromotionIds.add(promotionId);

                if (cacheNewContent) {
                    contentCache.putValue(promotionId, promotionData.optString("revision_id"), contentData.toString());
                }
                // Launcher-class promotions go to the launcher list whatever their trigger; a
                // static trigger only counts when the capping limit has not been reached.
                if (current.getCls() == PromotionClass.LAUNCHER)
                {
                    launcherPromotionIds.add(promotionId);
                }
                else if (current.getTrigger() == PromotionTrigger.STATIC && !current.didReachCappingLimit())
                {
                    staticPromotionIds.add(promotionId);
                }
                // Replaces any earlier state, so a promotion merged again starts from a fresh
                // PageState.
                promotionStates.put(promotionId, new PageState(current.getPriority(), current.getInSessionCap()));

                // Indexing by trigger key happens for every merged promotion, not just those in
                // the static or launcher lists.
                addPromotionByKey(current.getPromotionEventsData().getKey(), promotionId);

                prefetchPromotion(current);
                registerOnboardingGoals(current);
                prefetchActionLinks(current);

                WalkMeLog.info("Campaign " + current.getPromotionId() + " was fetched from server:\n" +
                            "Campaign type - " + (current.getCls() != null ? current.getCls().getDisplayName() : "") + " ; " +
                            "Campaign trigger - " +  (current.getTrigger() != null ? current.getTrigger().getLabel() : "") + "\n") ;

                // Counted only when the content built a promotion object; unparsable content adds
                // nothing.
                fetchedCount.incrementAndGet();
            }
        }
        catch (Exception e) {
            WalkMeLog.error("===ERR getPromotionContent " + e.getLocalizedMessage());
        }

        // Checked even after a caught exception, but only an exact match triggers, so completion
        // fires once per batch as the last counted promotion arrives.
        if (fetchedCount.get() == expectedCount)
        {
            sortByPriority(staticPromotionIds, promotionStates);
            sortByPriority(launcherPromotionIds, promotionStates);

            PromotionManager2.getInstance().onDataFetched();

            // Three seconds after the batch completes, cached content of every id that was not
            // loaded is removed in the background (removeKeys keeps the ids it is given).
            BackgroundExecutor.executeParallelDelay(new Runnable() {
                @Override
                public void run() {
                    contentCache.removeKeys(loadedPromotionIds);
                }
            }, 3000L);
        }
    }

    public final boolean isCachedPromotionValid(String promotionId, JSONObject data) {
        try {
            String revisionId = data.optString("revision_id");
            // Returns false only for a non-empty revision id that the cache rejects with
            // isAllowed, and loadPromotions then reuses the stored content; an empty revision id
            // or an exception yields true, which leads to a server fetch.
            if (!TextUtils.isEmpty(revisionId) && !contentCache.isAllowed(promotionId, revisionId)) {
                return false;
            }
        }
        catch (Exception ex) {
            WalkMeLog.error("Failed to handle with cached promotion");
        }
        return true;
    }

    /**
     * Get promotion last update time.
     *
     * @param promotionId promotion id.
     *
     * @return promotion last updated as unix time.
     */
    public long getPromotionTime(String promotionId) {
        // Returns 0 for a promotion with no state, including one never merged or stored.
        PageState promoState = promotionStates.get(promotionId) ;
        if (promoState != null)
            return promoState.getTimestamp();

        return 0 ;
    }

    public final void fetchUpdatedPromotion(final JSONObject data)
    {
        try
        {
            // The "data" parameter is the list entry; the callback's own parameter of the same
            // name in onError hides it there, while onResponse passes the entry as the meta
            // source.
            final String id = data.optString("_id");

            WalkMeLog.debug("promotion : " + id + " has new revisionId, taking promotion from the server");

            AnalyticsManager.getInstance().getPromotion(id, "-1", new ResponseCallback() {

                @Override
                public void onError(JSONObject data, Error error)
                {
                    WalkMeLog.error("getPromotionContent#httpCallCompletedWithError() error. res: " + (data != null ? data.toString() : "no json"));

                    // A failed fetch still counts toward expectedCount so the batch can complete;
                    // the failed promotion is simply absent from the lists.
                    if (getFetchedCount().incrementAndGet() == expectedCount) {
                        PromotionManager2.getInstance().onDataFetched();
                    }
                }

                @Override
                public void onResponse(JSONObject response, Map<String, List<String>> headers)
                {
                    processFetchedPromotion(response, data, true) ;
                }
            });
        }
        catch (Exception ex)
        {
            WalkMeLog.printException(ex);
            WalkMeLog.error("==ERR Failed to parse promotion" + ex.getLocalizedMessage());
        }
    }

    private AtomicInteger getFetchedCount() {
        return fetchedCount;
    }

    private void processFetchedPromotion(JSONObject data, JSONObject promotionData, boolean cacheNewContent) {
        mergePromotionData(data, promotionData, cacheNewContent);
    }

    private void storePromotionData(JSONObject data, String promotionId, PromotionEvents.TriggerType trigger) {
        storePromotion(data, promotionId, trigger);
    }

    /**
     * Based on the promotion data response will the promotion with this Id be fetched and returned
     * in the given callback
     *
     * @param promotions List of promotion fetched from server
     */
    public final void loadPromotions(List<JSONObject> promotions)
    {
        for (final JSONObject data : promotions)
        {
            String promotionId = data.optString("_id") ;
            // True means the content is fetched again; false reuses the stored string, and if
            // nothing is stored, no merge happens and nothing is counted.
            if (isCachedPromotionValid(promotionId, data)) {
                fetchUpdatedPromotion(data);
            } else {
                try {
                    String stored = contentCache.getValue(promotionId);
                    if (stored != null) {
                        processFetchedPromotion(new JSONObject(stored), data, false);
                    }
                } catch (Exception ex) {
                    WalkMeLog.error("failed to loadPromotionContent " + ex.getMessage());
                }
            }
        }
    }

    public final List<JSONObject> filterByKey(List<JSONObject> promotions)
    {
        List<JSONObject> filtered = new ArrayList<>();
        for (JSONObject promo : promotions)
        {
            String name = promo.optString("key");
            if (!TextUtils.isEmpty(name))
            {
                filtered.add(promo);
            }
        }

        return filtered;
    }

    public Map<Map<String, String>, String> getOnboardingGoals()
    {
        return onboardingGoalsByPromotion;
    }

    public final void registerOnboardingGoals(WMPromotionObject promotion)
    {
        try
        {
            if (promotion.isWalkthrough())
            {
                for (PromotionStep step : ((WalkthroughPromotion) promotion).getSteps())
                {
                    if (step.getPrimaryWidgets() != null)
                    {
                        for (ElementData element : step.getPrimaryWidgets())
                        {
                            parseOnboardingGoals(promotion.getPromotionId(), element);
                        }
                    }
                }
            }
            else
            {
                List<ElementData> elements = ((PromotionStep) promotion).getPrimaryWidgets();
                if (elements != null)
                {
                    for (ElementData element : elements)
                    {
                        parseOnboardingGoals(promotion.getPromotionId(), element);
                    }
                }

            }
        }
        catch (Exception ex)
        {
            WalkMeLog.error("Failed to handle with OnBoarding Goals " + ex.getMessage());
        }
    }

    /**
     * Fetches the promotions linked from the given promotion's actions and steps
     * @param wmPromotion The Promotion from which the data should be prefetched
     */
    public void prefetchActionLinks(WMPromotionObject wmPromotion) {
        try {
            // Every action cta, the back-cover cta of a single step, and each connected campaign
            // of a walkthrough step of type 7 is passed to handleLink so the linked promotions are
            // in memory before display.
            for (PromotionAction action : wmPromotion.getActions()) {
                String cta = action.getCta() ;
                if (cta != null) {
                    handleLink(cta);
                }
            }

            if (wmPromotion instanceof PromotionStep) {
                PromotionStep step = (PromotionStep)wmPromotion ;
                if (step.getBackcoverCta() != null) {
                    handleLink(step.getBackcoverCta());
                }
            }

            // Connected campaigns are followed only for walkthroughs that report isSWT.
            if (wmPromotion.isSWT() && wmPromotion instanceof WalkthroughPromotion) {
                for (PromotionStep step : ((WalkthroughPromotion)wmPromotion).getSteps()) {
                    // step that links to another campaign
                    if (step.getStepType() == 7) {
                        handleLink(step.getConnectedCampaign());
                    }
                }
            }
        }
        catch (Exception ex) {
            WalkMeLog.error("Error: %s" + ex.getMessage());
        }
    }

    public final void handleLink(String cta)
    {
        if (cta != null && (CampaignPresenter.isPromotionUrl(cta) || CampaignPresenter.isSafeStartUrl(cta))) {
            PromotionEvents.TriggerType trigger;
            String promotionId = "";
            if (CampaignPresenter.isPromotionUrl(cta)) {
                trigger = PromotionEvents.TriggerType.LINKED_PROMOTION;
                // The id is the text after the first "promotion/"; a cta ending in "promotion/123"
                // yields "123", and one without that text yields "".
                String[] split = cta.split("promotion/") ;
                promotionId = split.length > 1 ? split[1] : "" ;
            }
            else {
                trigger = PromotionEvents.TriggerType.SAFE_START;
                SafeStartAction safeStart = new SafeStartAction(cta);
                promotionId = safeStart.getPromotionId() != null ? safeStart.getPromotionId() : "";
            }

            // Only ids that parse to a positive number are fetched; a non-numeric id throws
            // NumberFormatException out of this method to its caller.
            if (Long.parseLong(promotionId) > 0) {
                fetchLinkedPromotion(promotionId, trigger);
            }
        }
    }

    public List<String> getTriggerKeyPromotions(String name)
    {
        return triggerKeyPromotions.get(name);
    }

    public List<String> getStaticIds()
    {
        return staticPromotionIds;
    }

    public List<String> getLauncherIds()
    {
        return launcherPromotionIds;
    }

    /**
     * Stores a tag for the promotion with this id.
     *
     * @param promotionId - the promotion id.
     * @param tag - the tag to store.
     */

    public void setPromotionTag(String promotionId, String tag) {
        // The tag is kept in the PageState url field and is lost when mergePromotionData replaces
        // the state.
        PageState state  = promotionStates.get(promotionId);
        if (state != null)
            state.setUrl(tag);
    }

    /**
     * Get the tag stored for the promotion with this id, or null.
     *
     * @param promotionId - the promotion id.
     */

    public String getPromotionTag(String promotionId) {
        PageState state = promotionStates.get(promotionId);
        return state != null ? state.getUrl() : null;
    }

    public void removeLauncherPromotion(String promotionId) {
        try {
            launcherPromotionIds.remove(promotionId);
        } catch (Exception e) {
            WalkMeLog.error("Can't remove promotion from list: " + e.toString());
        }
    }

    public void removeStaticPromotion(String promotionId) {
        try {
            PageState state = promotionStates.get(promotionId);
            // A static promotion is dropped from the list only after its PageState reports
            // shouldSkipPage; otherwise it stays for later pages.
            if (staticPromotionIds.contains(promotionId) && state != null && state.shouldSkipPage()) {
                staticPromotionIds.remove(promotionId);
            }
        } catch (Exception e) {
            WalkMeLog.error("Can't remove promotion from list: " + e.toString());
        }
    }

    /**
     * Goes over all promotions and filters out those that should not be displayed
     * (disabled, over their impression limit or blocked by a tapped CTA)
     *
     * @return Filtered list of promotions
     */
    public final List<JSONObject> filterDisplayable(List<JSONObject> promotions)
    {
        // In web state nothing is filtered, not even by group selection, and the input list itself
        // is returned.
        if (SdkStateManager.getInstance().isWebState())
            return promotions;

        List<JSONObject> displayable = new ArrayList<>();
        for (JSONObject promotion : promotions)
        {
            // In native state the "enabled" flag is ignored; otherwise a missing flag counts as
            // disabled.
            if (SdkStateManager.getInstance().isNativeState() || promotion.optBoolean("enabled", false))
            {

                String id = promotion.optString("_id");
                int cap = promotion.optInt("cap", 1);
                // Turning -1 into Integer.MAX_VALUE lets the same impressions >= cap test serve
                // unlimited promotions; with cap 3 and 3 impressions the promotion is dropped.
                if (cap == -1) {
                    cap = Integer.MAX_VALUE;
                }
                // Without a "betweenSessions" object the period is 1 with an empty type; an object
                // lacking "interval" gives 0.
                int frequencyPeriod = 1;
                String periodName = "";
                try {
                    JSONObject frequency = promotion.optJSONObject("frequency");
                    if (frequency != null) {
                        JSONObject betweenSessions = frequency.optJSONObject("betweenSessions");
                        if (betweenSessions != null) {
                            frequencyPeriod = betweenSessions.optInt("interval");
                            periodName = betweenSessions.optString("type");
                        }
                    }
                }
                catch (Exception ex) {
                    WalkMeLog.error("" + ex.getMessage());
                }


                AbbiPreferenceStore pref = AbbiPreferenceStore.getInstance();
                String status = pref.getPromotionStatus(id);
                int promotionImpressions = pref.getImpressionCount(id);

                // A stored status picks the rule below; with no status the promotion only needs to
                // be under its cap with its period passed.
                if (!TextUtils.isEmpty(status))
                {
                    if (status != null) {
                        boolean shouldDisplay = true;
                        switch (status) {
                            // A "maybe" status first waits for its own period, then applies the
                            // same cap and period test as the other statuses.
                            case "abbi://maybe":
                                if (!PeriodUtils.isMaybeDue(id)) {
                                    shouldDisplay = false;

                                    WalkMeLog.info(String.format("Campaign %s will not be shown because it is waiting for maybe period to pass", id));
                                }
                                else if (promotionImpressions >= cap || !PeriodUtils.isPeriodPassed(id, frequencyPeriod, periodName)) {
                                    shouldDisplay = false;

                                    WalkMeLog.info(String.format("Campaign %s will not be shown because it reached its impression limit", id));

                                }
                                break;

                            case "abbi://never":
                                shouldDisplay = false;

                                WalkMeLog.info(String.format("Campaign %s will not be shown because CTA never was tapped", id));
                                break;
                            case "abbi://ok":
                            case "abbi://close":

                            default:
                                // "ok", "close" and any unknown status fall through to the same
                                // cap and period test.
                                if (promotionImpressions >= cap || !PeriodUtils.isPeriodPassed(id, frequencyPeriod, periodName)) {
                                    shouldDisplay = false;
                                    WalkMeLog.info(String.format("Campaign %s will not be shown because it reached its impression limit", id));
                                }
                                break;

                        }

                        if (shouldDisplay) {
                            displayable.add(promotion);
                        }
                    }
                }
                else
                {
                    if (promotionImpressions < cap && PeriodUtils.isPeriodPassed(id, frequencyPeriod, periodName))
                    {
                        displayable.add(promotion);
                    } else {
                        WalkMeLog.info(String.format("Campaign %s will not be shown because it reached its impression limit", id));
                    }
                }
            }
        }

        try {

            // Promotions returned by the group selector are removed after the status checks; the
            // selector sees the full input, and removal matches by object identity.
            List<JSONObject> skip = PromotionGroupSelector.selectPromotions(promotions);
            for (JSONObject promo : skip) {
                displayable.remove(promo);
            }

        }
        catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }

        return displayable;
    }

    public void markPromotionDisplayed(final String promotionId) {
        PageState promoState = promotionStates.get(promotionId);

        // Only static promotions advance a page on display; others keep their state unchanged.
        if (staticPromotionIds.contains(promotionId) && promoState != null)
            promoState.nextPage();

    }

    public final List<JSONObject> unionPromotions(List<JSONObject> source1, List<JSONObject> source2)
    {
        // Order of the result is not defined, since it comes from a HashSet.
        Set<JSONObject> uniquePromotions = new HashSet<>();
        uniquePromotions.addAll(source1);
        uniquePromotions.addAll(source2);
        return new ArrayList<>(uniquePromotions);
    }

    public final void storeAllPromotions(List<JSONObject> promotions)
    {
        try {
            for (JSONObject data : promotions)
            {
                // A promotion with no cached content yields null, which mergePromotionData ignores
                // without counting it.
                JSONObject contentData = readCachedJson(data.optString("_id"));
                processFetchedPromotion(contentData, data, false);
            }
        }
        catch (Exception ex) {
            WalkMeLog.error(ex.getLocalizedMessage());
        }
    }

    public final JSONObject readCachedJson(String promotionId) {
        // Returns null when the id has no cached string or the string is not valid JSON.
        String stored = contentCache.getValue(promotionId);
        if (stored != null) {
            try {
                return new JSONObject(stored);
            }
            catch (Exception ex) {
                WalkMeLog.error(ex.getMessage());
            }
        }
        return null;
    }

    public void notifyDataFetched() {
        // Broadcast used only when there is nothing to merge; a completed batch reports through
        // PromotionManager2 instead.
        EventBroadcaster.getInstance().dispatch("walkme.sdk.DATA_FETCHED", null);
    }

    public final void cleanupOnboardingAttributes(final List<JSONObject> data) {
        if (!data.isEmpty()) {
            // Runs on a new thread, so the attributes are cleared after the constructor returns
            // and the caller cannot wait for it.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Map<String, Object> attributes = SessionData.getInstance().getPromotions().getAttributes();
                        boolean shouldClean = false;
                        Set<String> currentListIds = new HashSet<>();
                        if (!attributes.isEmpty()) {
                            for (String key : attributes.keySet()) {
                                if (key.startsWith("oblist_")) {
                                    // Splitting "oblist_42" on "oblist_" gives ["", "42"], so the
                                    // promotion id is the second part.
                                    String[] split = key.split("oblist_");
                                    if (split.length > 1) {
                                        currentListIds.add(split[1]) ;
                                    }
                                    shouldClean = true;
                                }
                            }

                            if (shouldClean) {
                                Set<String> uuids = new HashSet<>();
                                for (JSONObject promotion : data) {
                                    // Ids are compared as decimal strings of the numeric "_id"; a
                                    // missing or non-numeric id becomes "0".
                                    uuids.add(Long.toString(promotion.optLong("_id")));
                                }

                                for (String id : currentListIds) {
                                    if (!uuids.contains(id)) {
                                        // Setting the attribute to null clears it for a list whose
                                        // promotion is no longer in the response; with oblist_5
                                        // and oblist_7 stored and only 5 received, oblist_7 is
                                        // cleared.
                                        ABBI.setUserAttribute("oblist_" + id, null);
                                    }
                                }

                            }
                        }
                    }
                    catch (Exception ex) {
                        WalkMeLog.error("failed to remove unnecessary onBoarding attribute " + ex.getMessage());
                    }
                }
            }).start();
        }
    }
}
