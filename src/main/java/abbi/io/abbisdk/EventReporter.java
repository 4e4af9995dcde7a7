/*
 * Builds analytics JSON payloads for walkthrough and campaign activity (step and slide
 * impressions, step and promotion clicks) and hands them to AnalyticsManager. It also keeps each
 * promotion's stored click and display counters in AbbiPreferenceStore. The step, slide and
 * walkthrough-click reporters fill their own fields and pass the object to dispatchPromotionEvent,
 * which adds the shared promotion fields and picks sendEvent for PROMO_CLK or reportEvent for
 * anything else. The WMPromotionObject impression and click reporters use sendPromotionEvent,
 * which adds content type, play count and attributes and always calls sendEvent. Click reporters
 * finish with updateClickEvent, while incrementDisplayCount is a separate entry point. Each method
 * that reports or updates counters catches its own exceptions and only logs them.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionEvents;
import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;

import java.util.Map;

import org.json.JSONObject;

public class EventReporter {

    /**
     * Step impression: the step's id goes under step_idx and, when a previous step is given, its
     * id goes under prev_step_idx. The content type name, play reason and max count follow. A null
     * step or missing events data throws inside the try and is only logged.
     */
    public static void reportStepImpression(WalkthroughPromotion p, PromotionStep step, PromotionStep prevStep) {
        try {
            JSONObject j = new JSONObject();
            // A step with a uuid is reported by that uuid; otherwise it falls back to its position
            // in getSteps(), which is -1 if the step is not in that list.
            j.put("step_idx", step.getStepUuid() != null ? step.getStepUuid() : p.getSteps().indexOf(step));
            if (prevStep != null) {
                // prev_step_idx follows the same uuid-or-position rule with one extra case: when
                // prevStep is the same object as step and has a uuid, -1 is sent instead. A
                // prevStep without a uuid is always sent as its list position, even when it is
                // step itself (for example, position 2 in both fields).
                j.put("prev_step_idx", prevStep.getStepUuid() != null ? (prevStep == step ? -1 : prevStep.getStepUuid()) : (p.getSteps().indexOf(prevStep)));
            }
            j.put("content_type", contentTypeName(step.getStepType()));
            // play_reason and play_count come from the step's own events data, not from the
            // promotion's play count.
            j.put("play_reason",step.getPromotionEventsData().resolveStepValue());
            j.put("play_count",step.getPromotionEventsData().getMaxCount());

            dispatchPromotionEvent(p, j, AnalyticsManager.AnalyticsEvent.STEP_IMP);

        } catch (Exception e) {
            WalkMeLog.printException(e);
        }
    }

    /**
     * Step click: a null step returns before anything is built or sent. The cta fields are added
     * only when the step has an element, and clickReason is passed through unchanged as
     * clk_reason.
     */
    public static void reportStepClick(WalkthroughPromotion p, PromotionStep step,PromotionStep prevStep, int clickReason) {
        if (step == null)
            return;
        try {
            JSONObject j = new JSONObject();
            if (step.getElement() != null) {
                j.put("clk_type", step.getElement().getCta());
                j.put("cta_id", step.getElement().getCtaId());
            }
            j.put("step_idx", step.getStepUuid() != null ? step.getStepUuid() : p.getSteps().indexOf(step));
            if(prevStep!=null) {
                j.put("prev_step_idx", prevStep.getStepUuid() != null ? (prevStep == step ? -1 :prevStep.getStepUuid()) : (p.getSteps().indexOf(prevStep)) );
            }
            j.put("clk_reason", clickReason);
            j.put("content_type", contentTypeName(step.getStepType()));
            j.put("play_reason",step.getPromotionEventsData().resolveStepValue());
            j.put("play_count",step.getPromotionEventsData().getMaxCount());
            dispatchPromotionEvent(p, j, AnalyticsManager.AnalyticsEvent.STEP_CLK);


        } catch (Exception e) {
            WalkMeLog.printException(e);
        }

    }

    /**
     * Click on a whole walkthrough: PROMO_CLK goes through dispatchPromotionEvent, which routes it
     * to sendEvent. The stored counters are then updated with the same type string.
     */
    public static void reportPromotionClick(WalkthroughPromotion p,String type){
        try {
            JSONObject j = new JSONObject();
            // If reading the session attributes fails, the catch is reached before anything is put
            // or sent.
            Map<String, Object> attributes = SessionData.getInstance().getPromotions().getAttributes();
            j.put("clk_type", type);
            // content_type is the cls display name, or an empty string when there is no cls.
            j.put("content_type", p.getCls() != null ? p.getCls().getDisplayName() : "");
            j.put("play_count",p.getPromotionCount());
            j.put("__attributes__",new JSONObject(attributes));
            dispatchPromotionEvent(p, j, AnalyticsManager.AnalyticsEvent.PROMO_CLK);
            updateClickEvent((WMPromotionObject) p, type);
        } catch (Exception e) {
            WalkMeLog.printException(e);
        }
    }

    /**
     * Impression with no event-specific fields, so sendPromotionEvent fills the whole payload.
     * Display counting is not done here; incrementDisplayCount does that.
     */
    public static void reportPromotionImpression(WMPromotionObject wmPromotionObject) {
        try {
            JSONObject j = new JSONObject();
            sendPromotionEvent(wmPromotionObject, j, AnalyticsManager.AnalyticsEvent.PROMO_IMP);
        } catch (Exception e) {
            WalkMeLog.printException(e);
        }

    }

    /**
     * cta_id is sent as a long. After sending, the stored counters are updated with clk_type.
     */
    public static void reportPromotionClickWithId(WMPromotionObject wmPromotionObject, long cta_id, String clk_type) {
        try {
            JSONObject j = new JSONObject();
            j.put("clk_type", clk_type);
            j.put("cta_id", cta_id);
            sendPromotionEvent(wmPromotionObject, j, AnalyticsManager.AnalyticsEvent.PROMO_CLK);
            updateClickEvent(wmPromotionObject, clk_type);
        } catch (Exception e) {
            WalkMeLog.printException(e);
        }

    }

    /**
     * Records a button click against one promotion's stored counters. A null buttonType on a
     * counted promotion throws at the comparison and is only logged.
     */
    public static void updateClickEvent(WMPromotionObject popupPromotionToInteract, String buttonType) {
        // launcher, web-state and triggered campaigns keep their stored counters
        try {
            if (popupPromotionToInteract.isLauncher() || SdkStateManager.getInstance().isWebState() || popupPromotionToInteract.getPromotionEventsData().isStartType() || popupPromotionToInteract.getPromotionEventsData().isTriggerApi()) {
                WalkMeLog.debug("Don't updateEventPromotions (maybe,ok...)");
                return;
            }

            String id = popupPromotionToInteract.getPromotionId();
            if (buttonType.equals("abbi://maybe")) {
                AbbiPreferenceStore.getInstance().decrementImpression(id);
            }
            AbbiPreferenceStore.getInstance().updatePromotion(id, buttonType);
        } catch (Exception e) {
            WalkMeLog.error("Click type Event update FAILED , err %s", e.getLocalizedMessage());
        }
    }

    /**
     * Fills the full payload for a WMPromotionObject event and always sends it with sendEvent,
     * whatever the event type. It puts the same shared fields as dispatchPromotionEvent plus
     * content_type, play_count and __attributes__.
     */
    public static void sendPromotionEvent(WMPromotionObject wmPromotionObject, JSONObject j, AnalyticsManager.AnalyticsEvent event) {
        try {
            Map<String, Object> attributes = SessionData.getInstance().getPromotions().getAttributes();
            j.put("promotion_id", wmPromotionObject.getPromotionId());
            j.put("trigger", wmPromotionObject.getPromotionEventsData().getTrigger());
            // Start-type and trigger-API campaigns also name what triggered them. The id is the
            // events data key when the trigger type is TRIGGER_API, or its label otherwise, and
            // the subtitle is sent as the triggering campaign type.
            if (wmPromotionObject.getPromotionEventsData().isStartType() || wmPromotionObject.getPromotionEventsData().isTriggerApi()) {
                j.put("triggering_campaign_id", wmPromotionObject.getPromotionEventsData().getTrigger() == PromotionEvents.TriggerType.TRIGGER_API ? wmPromotionObject.getPromotionEventsData().getKey() : wmPromotionObject.getPromotionEventsData().getLabel());
                j.put("triggering_campaign_type", wmPromotionObject.getPromotionEventsData().getSubtitle());
            }
            j.put("content_type", wmPromotionObject.getCls() != null ? wmPromotionObject.getCls().getDisplayName() : "");
            j.put("play_count",wmPromotionObject.getPromotionCount());
            j.put("promotion_revision_id", wmPromotionObject.getPromotionRevisionId());
            // sequence_id carries the events data's getMinInterval value.
            j.put("sequence_id", wmPromotionObject.getPromotionEventsData().getMinInterval());
            j.put("__attributes__",new JSONObject(attributes));
            AnalyticsManager.getInstance().sendEvent(event, j);

        } catch (Exception e) {
            WalkMeLog.printException(e);
        }
    }

    /**
     * Counts one display: it records an impression, drops the promotion from PromotionManager2
     * and, when the promotion has a trigger, updates ImpressionTracker for that trigger.
     * Start-type, trigger-API, launcher and web-state cases skip all three steps, the same set
     * that updateClickEvent skips.
     */
    public static void incrementDisplayCount(WMPromotionObject Promotion) {
        try {
            String id = Promotion.getPromotionId();
            if (Promotion.getPromotionEventsData().isStartType() || Promotion.getPromotionEventsData().isTriggerApi() || Promotion.isLauncher() || SdkStateManager.getInstance().isWebState()) {
                return;
            }
            WalkMeLog.debug("increment display count for promotion id = %s", id);

            // If recording the impression throws, removal and tracking are skipped and only the
            // error is logged.
            AbbiPreferenceStore.getInstance().recordImpression(id);
            PromotionManager2.getInstance().removePromo(id);
            if (Promotion.getTrigger() != null) {
                ImpressionTracker.getInstance().updateImpression(id, Promotion.getTrigger());
            }

        } catch (Exception e) {
            WalkMeLog.error("failed to update Promotion counter "+e.getMessage());
        }
    }

    public static void reportSlideChanged(WMPromotionObject wmPromotionObject, Integer currentStep, Integer prevStep, int subSequenceId, int prevSubSequenceId, int playCount) {
        try {
            JSONObject j = new JSONObject();
            if(wmPromotionObject.isWalkthrough()){
                int currentStepIndex = (currentStep != null) ? (int) (currentStep) : -1;
                int previousStepIndex = (prevStep != null) ? (int) (prevStep) : -1;

                j.put("step_idx", currentStepIndex);
                j.put("prev_step_idx", previousStepIndex);
            }
            j.put("sub_sequence_id", subSequenceId);
            j.put("prev_sub_sequence_id", prevSubSequenceId);
            j.put("clk_type", "abbi://SlideChanged");
            j.put("content_type", "slide");
            j.put("play_count",playCount);
            dispatchPromotionEvent(wmPromotionObject, j, AnalyticsManager.AnalyticsEvent.STEP_CLK);
        } catch (Exception e) {
            WalkMeLog.printException(e);
        }
    }
    /**
     * Builds the same payload as reportSlideChanged without clk_type and sends it as STEP_IMP.
     * Through dispatchPromotionEvent, that reaches reportEvent rather than sendEvent.
     */
    public static void reportSlideImpression(WMPromotionObject wmPromotionObject, Integer currentStep, Integer prevStep,int subSequenceId,  int prevSubSequenceId,int playCount) {
        try {
            JSONObject j = new JSONObject();
            if(wmPromotionObject.isWalkthrough()){
                int currentStepIndex = (currentStep != null) ? currentStep : -1;
                int previousStepIndex = (prevStep != null) ? prevStep : -1;

                j.put("step_idx", currentStepIndex);
                j.put("prev_step_idx", previousStepIndex);
            }
            j.put("sub_sequence_id", subSequenceId);
            j.put("prev_sub_sequence_id", prevSubSequenceId);
            j.put("content_type", "slide");
            j.put("play_count",playCount);
            dispatchPromotionEvent(wmPromotionObject, j, AnalyticsManager.AnalyticsEvent.STEP_IMP);

        } catch (Exception e) {
            WalkMeLog.printException(e);
        }
    }

    /**
     * Adds the fields every promotion event shares to a payload the caller has already begun, then
     * sends it. Those fields are the id, trigger, revision id and sequence id, plus the triggering
     * campaign id and type for start-type or trigger-API campaigns. Any caller value under the
     * same keys is overwritten.
     */
    public static void dispatchPromotionEvent(WMPromotionObject p,JSONObject j,AnalyticsManager.AnalyticsEvent event){
        try{
            j.put("promotion_id",p.getPromotionId());
            j.put("trigger", p.getPromotionEventsData().getTrigger());
            if (p.getPromotionEventsData().isStartType() || p.getPromotionEventsData().isTriggerApi()) {
                j.put("triggering_campaign_id",p.getPromotionEventsData().getTrigger() == PromotionEvents.TriggerType.TRIGGER_API ? p.getPromotionEventsData().getKey() : p.getPromotionEventsData().getLabel());
                j.put("triggering_campaign_type",p.getPromotionEventsData().getSubtitle());
            }
            j.put("promotion_revision_id",p.getPromotionRevisionId());
            j.put("sequence_id",p.getPromotionEventsData().getMinInterval());


            // Only PROMO_CLK goes through sendEvent; every other event, including step clicks,
            // step impressions and slide events, goes through reportEvent.
            if(event == AnalyticsManager.AnalyticsEvent.PROMO_CLK){
                AnalyticsManager.getInstance().sendEvent(event,j);
            }else{
                AnalyticsManager.getInstance().reportEvent(event, j);
            }
        }catch (Exception e){
            WalkMeLog.printException(e);
        }
    }

    /**
     * Maps a step type code to the name sent as content_type. Codes 0 to 8 each have a name, and
     * any other code, negative ones included, yields an empty string.
     */
    public static String contentTypeName(int type) {
        switch (type) {
            case 0:
                return "Spotlight";
            case 1:
                return "Balloon";
            case 2:
                return "popup-step";
            case 3:
                return "wait";
            case 4:
                return "wm-data";
            case 5:
                return "split";
            case 6:
                return "pending";
            case 7:
                return "connected";
            case 8:
                return "swt-action";
            default:
                return "";
        }
    }

}
