/*
 * Starts the example app against a stub server and waits until the startup popup, campaign 101,
 * has logged one impression. It then calls ABBI.trigger("tip") and expects a PromotionView3
 * showing the tip text in the activity's content. It also expects one impression of campaign 104,
 * posted with the API trigger. The server is shared by the class and stopped after it.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.TextView;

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

/** ABBI.trigger(key) shows the campaign listed under that key (104, "tip"). */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class CampaignTriggerTest {

    /**
     * The text the tip campaign shows; the wait below compares it with the first TextView found
     * inside the shown view.
     */
    private static final String TIP = "Tip: the app can show a campaign by its key.";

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
    public void triggerShowsTheCampaignOfItsKey() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);

        // The app triggers once the campaigns are in: the static popup has been shown.
        SdkTestSupport.waitFor("promo_imp of 101", () -> SdkTestSupport.campaignEvents(server, "promo_imp", "101") == 1);
        ABBI.trigger("tip");

        SdkTestSupport.waitFor("the tip over the activity", () -> {
            PromotionView3 shown = SdkTestSupport.findView(content, PromotionView3.class);
            return shown != null && TIP.equals(SdkTestSupport.findView(shown, TextView.class).getText().toString());
        });
        // The posted events body must pair campaign 104 with trigger TRIGGER_API, which ties the
        // impression to the API call; the count then checks that exactly one impression of 104 was
        // logged.
        SdkTestSupport.waitFor("promo_imp of 104 by the API", () -> SdkTestSupport.posted(server, "events", "\"promotion_id\":\"104\",\"trigger\":\"TRIGGER_API\""));
        assertEquals(1, SdkTestSupport.campaignEvents(server, "promo_imp", "104"));
    }
}
