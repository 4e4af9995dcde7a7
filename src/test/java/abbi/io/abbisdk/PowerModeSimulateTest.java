package abbi.io.abbisdk;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import abbi.io.example.ExampleApp;
import abbi.io.example.MainActivity;
import abbi.io.stubs.StubServer;

import static abbi.io.abbisdk.SdkTestSupport.campaignEvents;
import static abbi.io.abbisdk.SdkTestSupport.click;
import static abbi.io.abbisdk.SdkTestSupport.closeScreen;
import static abbi.io.abbisdk.SdkTestSupport.collect;
import static abbi.io.abbisdk.SdkTestSupport.findView;
import static abbi.io.abbisdk.SdkTestSupport.openFromMenu;
import static abbi.io.abbisdk.SdkTestSupport.texts;
import static abbi.io.abbisdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Power mode's Simulate: the campaigns and goal chosen there are all that the SDK's next start fetches and presents. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class PowerModeSimulateTest {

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
    public void nextStartFetchesAndPresentsOnlyTheChosenCampaignsInModePmSimulate() throws Exception {
        ActivityController<MainActivity> main = SdkTestSupport.startSignedIn(server);

        ActivityController<WMPromotionsActivity> simulate = openFromMenu(main, 2); // Simulate
        View screen = simulate.get().getWindow().getDecorView();
        // The list is filled from a server answer, so its rows appear only later.
        waitFor("the campaigns", () -> texts(screen).contains("Welcome popup"));
        choose(screen, "Welcome popup");
        choose(screen, "One-question survey");
        // Goals are on the second tab; choose looks only at rows already created there.
        click(findView(screen, TabLayout.class).getTabAt(1).view); // GOALS
        choose(screen, "Pressed continue");
        click(simulate.get().findViewById(R.id.abbi_walk_power_mode_simulate_toolbar_icon));
        closeScreen(simulate, main);
        // The dialog appears after the screen closes, so it is polled until its options show.
        waitFor("the simulate dialog", () -> texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("Simulate my past activity"));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // Simulate my past activity

        // The example app declares no launcher, so the SDK does not end the process to have the app relaunched: the app
        // is ended and started again here, on what was stored. The process's state goes with it (the SDK would not
        // restart in power mode), the app's activity is launched and the SDK starts again, its answers coming after.
        main.pause().stop().destroy();
        // Done after the activity is destroyed and before it is built again, so the new start sees
        // no earlier state.
        SdkStateManager.getInstance().reset();
        main = Robolectric.buildActivity(MainActivity.class).setup();
        SdkCore.restartSdk(false);

        // 101 and 102 are the two campaigns chosen above, 1 the chosen goal; the leading space
        // joins the header to the path as requests are recorded.
        String simulated = " x-abbi-pmode {\"action_ids\":[1],\"promotion_ids\":[101,102],\"mode\":\"simulate\"}";
        waitFor("the campaigns fetched for the simulation", () -> server.requests.contains("GET /api/promotionsSelfHosted" + simulated));
        ViewGroup content = main.get().findViewById(android.R.id.content);
        waitFor("the popup", () -> findView(content, PromotionView3.class) != null);
        // Tapping the popup's CTA ends it, which lets the next chosen campaign, the survey,
        // appear.
        click(findView(findView(content, PromotionView3.class), CtaButton.class));
        // the whole list would show the walkthrough (103) before the survey
        waitFor("the survey", () -> findView(content, SurveyPromotionView.class) != null);
        waitFor("the survey's promo_imp in mode pm_simulate", () -> simulated("promo_imp", "102"));
        assertEquals(true, simulated("promo_imp", "101"));
        // Counts are never negative, so a zero sum means campaigns 103 and 104, not chosen, had no
        // impression at all.
        assertEquals(0, campaignEvents(server, "promo_imp", "103") + campaignEvents(server, "step_imp", "103") + campaignEvents(server, "promo_imp", "104"));
    }

    /** A tap on the list row that shows the title. */
    private static void choose(View screen, String title) {
        List<ListView> lists = new ArrayList<>();
        collect(screen, ListView.class, lists);
        for (ListView list : lists) {
            for (int i = 0; i < list.getChildCount(); i++) {
                if (texts(list.getChildAt(i)).contains(title)) {
                    // Position is the first visible position plus i, as i counts only visible
                    // children.
                    list.performItemClick(list.getChildAt(i), list.getFirstVisiblePosition() + i, 0);
                    return;
                }
            }
        }
        throw new AssertionError("no row " + title);
    }

    /** Whether the server got an event of the type for the campaign in mode pm_simulate. */
    private static boolean simulated(String type, String promotionId) {
        // Locked while iterating, as the server thread appends to posts.
        synchronized (server.posts) {
            for (String post : server.posts) {
                // The match needs "mode" directly before "type" in the sent JSON; a change in key
                // order would make it fail.
                if (post.startsWith("events ") && post.contains("\"mode\":\"pm_simulate\",\"type\":\"" + type + "\"")
                        && post.contains("\"promotion_id\":\"" + promotionId + "\"")) {
                    return true;
                }
            }
        }
        return false;
    }
}
