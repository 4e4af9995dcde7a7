/*
 * Starts the example activity against a StubServer and follows campaign 101 through one display
 * cycle. The PromotionView3 appears in the content frame and one promo_imp is posted. Clicking its
 * Got it button detaches it and posts a click with the close CTA. A later impression of another
 * campaign leaves 101's count at one.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.view.ViewGroup;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.example.ExampleApp;
import abbi.io.example.MainActivity;
import abbi.io.stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/** The static popup (campaign 101) is shown over the example's screen, and its button closes it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class CampaignDisplayTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SdkTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void staticPopupIsShownOverTheActivityAndItsButtonClosesIt() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);

        SdkTestSupport.waitFor("the popup", () -> SdkTestSupport.findView(content, PromotionView3.class) != null);
        PromotionView3 popup = SdkTestSupport.findView(content, PromotionView3.class);
        // Above the activity's own layout, in the same content frame.
        assertSame(content, popup.getParent());
        // Index 0 is the activity's own layout, so the popup is drawn above it.
        assertEquals(1, content.indexOfChild(popup));
        SdkTestSupport.waitFor("promo_imp of 101", () -> SdkTestSupport.campaignEvents(server, "promo_imp", "101") == 1);

        CtaButton button = SdkTestSupport.findView(popup, CtaButton.class);
        assertEquals("Got it", button.getText().toString());
        button.performClick();
        SdkTestSupport.waitFor("the popup to close", () -> popup.getParent() == null);
        // The posted JSON escapes the slashes of the close CTA as \/, hence the doubled
        // backslashes in the Java literal.
        SdkTestSupport.waitFor("promo_clk of 101", () -> SdkTestSupport.posted(server, "events", "\"clk_type\":\"abbi:\\/\\/close\",\"cta_id\":1,\"promotion_id\":\"101\""));

        // The next campaign shown is another one: a shown popup leaves the session's static list.
        SdkTestSupport.waitFor("the next campaign", () -> countImpressions() >= 2);
        // Still one, so the second impression counted above belongs to 102, 103 or 104.
        assertEquals(1, SdkTestSupport.campaignEvents(server, "promo_imp", "101"));
    }

    /**
     * Sums promo_imp events over campaigns 101 to 104.
     */
    private static int countImpressions() {
        int count = 0;
        for (String id : new String[]{"101", "102", "103", "104"}) {
            count += SdkTestSupport.campaignEvents(server, "promo_imp", id);
        }
        return count;
    }
}
