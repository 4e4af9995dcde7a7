/*
 * Starts MainActivity with a deep-link intent and checks two things. The key tip in the link's
 * path makes campaign 104 current, and the decoded url query parameter is opened as the next
 * activity. A CTA click on that campaign with a safe-start link then starts walkthrough 103 at
 * step 2. LinksRulesTest builds its links with safeStart as well.
 */
package abbi.io.abbisdk;

import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.example.ExampleApp;
import abbi.io.example.MainActivity;
import abbi.io.stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Links: the app's deep link triggers a campaign by key, a safe-start CTA opens a walkthrough at its step. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class LinksTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SdkTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    static String safeStart(JSONObject data) {
        // NO_WRAP keeps the base64 payload on one line; without it, Android's Base64 inserts line
        // breaks, which would split the link.
        return "abbi://safestart/" + Base64.encodeToString(data.toString().getBytes(), Base64.NO_WRAP);
    }

    @Test
    public void deepLinkTriggersItsCampaignAndASafeStartCtaOpensTheWalkthroughAtItsStep() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class)
                .setData(Uri.parse("com.walkme.example-app-key://sdk/trigger_campaign/tip?url=https%3A%2F%2Fexample.org%2Fhelp"));
        Robolectric.buildActivity(MainActivity.class, intent).setup();
        PromotionManager3 campaigns = PromotionManager3.getInstance();
        SdkTestSupport.waitFor("the campaign with key tip", () -> campaigns.getCurrentPromotion() != null
                && "104".equals(campaigns.getCurrentPromotion().getPromotionId()));
        WMPromotionObject tip = campaigns.getCurrentPromotion();
        assertEquals("104", tip.getPromotionId());
        assertEquals("https://example.org/help", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString());

        // A CTA whose link is a safe start for campaign 103 at step 2; the wait requires a
        // walkthrough player with a current step before the step is read.
        campaigns.onCtaClicked(tip, safeStart(new JSONObject().put("promotion_id", "103").put("step_id", 2)), 41);
        SdkTestSupport.waitFor("the walkthrough", () -> campaigns.walkthroughPlayer != null && campaigns.walkthroughPlayer.getCurrentStep() != null);
        assertEquals("103", campaigns.getCurrentPromotion().getPromotionId());
        // Boxing 2 makes assertEquals compare two Integer objects with equals.
        assertEquals(Integer.valueOf(2), campaigns.walkthroughPlayer.getCurrentStep().getStepUuid());
    }
}
