/*
 * Exercises the campaign rules inside Robolectric against a StubServer. It covers which listed
 * campaigns filterDisplayable keeps given stored impressions, refusals and session counts; how
 * ImpressionTracker's capping stops campaigns; the order that sortByPriority gives; and a
 * mandatory rating that keeps a survey's Send button disabled until it is set. campaigns() waits
 * for the session and campaign list, and listed() builds campaign JSON with a zero-session
 * interval.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.widget.RelativeLayout;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import abbi.io.abbisdk.model.PromotionTrigger;
import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.example.ExampleApp;
import abbi.io.stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The rules that decide which fetched campaign is shown, in what order, and when a survey may be sent. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class CampaignRulesTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SdkTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** The started SDK's campaign list, once its session (and its session counters) began. */
    private static PromotionManager4 campaigns() throws Exception {
        // Returns the manager's dataSource, the object whose filterDisplayable and sortByPriority
        // the tests call.
        SdkTestSupport.waitFor("the session and campaign list", () -> SdkTestSupport.posted(server, "events", "session_started")
                && PromotionManager2.getInstance().hasPromoData());
        return PromotionManager2.getInstance().dataSource;
    }

    /**
     * more is spliced between enabled and frequency, so it must be empty or start with a comma.
     */
    private static JSONObject listed(String id, boolean enabled, String more) throws Exception {
        return new JSONObject("{\"_id\": " + id + ", \"enabled\": " + enabled + more
                + ", \"frequency\": {\"betweenSessions\": {\"type\": \"sessions\", \"interval\": 0}}}");
    }

    @Test
    public void listedCampaignIsKeptOnlyWhileEnabledUnderItsCapNotRefusedAndPastItsPeriod() throws Exception {
        PromotionManager4 campaigns = campaigns();
        AbbiPreferenceStore store = AbbiPreferenceStore.getInstance();
        for (String seen : new String[]{"902", "902", "903", "904", "904", "904", "906", "907"}) {
            store.recordImpression(seen);
        }
        store.updatePromotion("905", "abbi://never");
        // A later session: an interval of 0 sessions has passed, one of 1 has not.
        store.incrementSessionCounters();
        JSONObject waitsTwoSessions = new JSONObject("{\"_id\": 907, \"enabled\": true, \"cap\": -1, "
                + "\"frequency\": {\"betweenSessions\": {\"type\": \"sessions\", \"interval\": 1}}}");

        // Expected outcome per campaign: 901 is disabled; 902 is at its cap of 2; 903 is under
        // that cap with 1; 904 is uncapped at -1; 905 was refused; 906, with no cap and one
        // impression, is dropped; 907 is still waiting out its interval. The kept campaigns keep
        // their input order.
        List<JSONObject> kept = campaigns.filterDisplayable(Arrays.asList(
                listed("901", false, ", \"cap\": -1"),
                listed("902", true, ", \"cap\": 2"),
                listed("903", true, ", \"cap\": 2"),
                listed("904", true, ", \"cap\": -1"),
                listed("905", true, ", \"cap\": -1"),
                listed("906", true, ""),
                waitsTwoSessions));

        List<String> ids = new ArrayList<>();
        for (JSONObject campaign : kept) {
            ids.add(campaign.optString("_id"));
        }
        assertEquals(Arrays.asList("903", "904"), ids);
    }

    @Test
    public void sessionCapStopsStaticCampaignsAndTheCampaignSeenTooOften() throws Exception {
        SdkTestSupport.waitFor("the app definition", () -> SdkController.getInstance().getAppData() != null);
        // The stub app allows 10 static impressions a session.
        ImpressionTracker tracker = new ImpressionTracker();
        // A fresh tracker gets 9 static impressions of 911 and 11 API-triggered impressions of
        // 912.
        for (int i = 0; i < 9; i++) {
            tracker.updateImpression("911", PromotionTrigger.STATIC);
        }
        for (int i = 0; i < 11; i++) {
            tracker.updateImpression("912", PromotionTrigger.TRIGGER_API);
        }
        // 913, never shown, still passes with 9 static impressions; 912 fails on its own count.
        assertTrue(PromotionUtils.isWithinCapping("913", tracker.getCapping()));
        assertFalse(PromotionUtils.isWithinCapping("912", tracker.getCapping()));

        // The tenth static impression reaches the session cap, after which even an unseen campaign
        // is refused.
        tracker.updateImpression("911", PromotionTrigger.STATIC);
        assertFalse(PromotionUtils.isWithinCapping("913", tracker.getCapping()));
    }

    @Test
    public void staticCampaignsGoByDescendingPriority() throws Exception {
        Map<String, PageState> states = new HashMap<>();
        // The first PageState argument differs per campaign; the expected order sorts it from high
        // to low, so 3, 2, 1 gives 922, 923, 921.
        states.put("921", new PageState(1, 1));
        states.put("922", new PageState(3, 1));
        states.put("923", new PageState(2, 1));
        List<String> ids = new ArrayList<>(Arrays.asList("921", "922", "923"));

        // Sorts the list in place, comparing the values that states supplies.
        campaigns().sortByPriority(ids, states);

        assertEquals(Arrays.asList("922", "923", "921"), ids);
    }

    @Test
    public void mandatoryRatingHoldsSendUntilRatedAndIsSubmitted() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WMPromotionObject promotion = WMPromotionObject.promotionWithData(new JSONObject(
                "{\"cls\": \"NATIVE_SURVEY\", \"version\": 1, \"_id\": \"990\", \"components\": {\"0\": {\"type\": \"promotion\", \"canvasid\": 0}},"
                + " \"canvas\": {\"0\": {\"style\": {\"width\": \"80%\", \"height\": \"200px\"}, \"widgets\": {"
                + "  \"0\": {\"type\": \"input\", \"inputType\": \"rate\", \"ratingType\": \"stars\", \"mandatory\": true, \"ctaId\": 31,"
                + "        \"style\": {\"top\": \"20px\", \"width\": \"100%\", \"height\": \"40px\"}},"
                + "  \"1\": {\"type\": \"btn\", \"text\": \"Send\", \"cta\": \"abbi://submit\", \"ctaId\": 32,"
                + "        \"style\": {\"top\": \"100px\", \"width\": \"50%\", \"height\": \"40px\", \"background-color\": \"#1E88E5\", \"color\": \"#FFFFFF\"}}}}}}"));
        List<String> submitted = new ArrayList<>();
        // The listener records only the CTA string that onSubmitted receives.
        SurveyPromotionView survey = new SurveyPromotionView(activity, new RelativeLayout.LayoutParams(320, 470), promotion,
                new PromotionCallbacks.Listener() {
                    @Override
                    public void onCtaClicked(PromotionCallbacks cta) {
                    }

                    @Override
                    public void onSubmitted(long ctaId, String cta, String promotionId) {
                        submitted.add(cta);
                    }

                    @Override
                    public void onValueChanged(int step, Integer index, int length) {
                    }

                    @Override
                    public void onFieldChanged(int step, Integer index, int length) {
                    }
                });
        CtaButton send = SdkTestSupport.findView(survey, CtaButton.class);

        // Disabled while the mandatory rating is unset.
        assertFalse(send.isEnabled());
        // Clicking the child at index 3 rates 4, as the session value checked below shows.
        SdkTestSupport.findView(survey, RatingStarsView2.class).getChildAt(3).performClick();
        assertTrue(send.isEnabled());
        send.performClick();

        assertEquals(Arrays.asList("abbi://submit"), submitted);
        // The stored key joins the survey id 990, the rating's ctaId 31 and rate.
        assertEquals(4, SessionData.getInstance().getPromotions().get("survey_990_31_rate"));
    }
}
