package abbi.io.abbisdk;

import android.app.AlertDialog;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import abbi.io.example.ExampleApp;
import abbi.io.example.MainActivity;
import abbi.io.stubs.StubServer;

import static abbi.io.abbisdk.SdkTestSupport.click;
import static abbi.io.abbisdk.SdkTestSupport.signIn;
import static abbi.io.abbisdk.SdkTestSupport.submitLogin;
import static abbi.io.abbisdk.SdkTestSupport.tapMainBubble;
import static abbi.io.abbisdk.SdkTestSupport.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Power mode: the entry gesture, the sign-in against the stand-in, the menu and the campaign list. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class PowerModeTest {

    private static StubServer server;
    private ActivityController<MainActivity> main;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SdkTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * One method, as the SDK is started once: the wrong password is refused, the right one with its MFA code opens power mode whose menu
     * lists the stand-in's campaigns, a live token stays when the app comes back to the front and an expired one logs out.
     */
    @Test
    public void signInOpensMenuAndCampaignListAndAnExpiredTokenLogsOut() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        SdkTestSupport.waitFor("session_started", () -> SdkTestSupport.posted(server, "events", "session_started"));

        signIn(main.get(), "admin@example.com", "wrong");
        SdkTestSupport.waitFor("the error", () -> "Failed to Login".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals("Wrong username or password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(ViewUtils2.isLoggedIn());
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)); // OK: the login again

        // a user with a second step: the code, with its leading zero, is asked for and sent as typed
        submitLogin("mfa@example.com", "mfa-pass");
        SdkTestSupport.waitFor("the code asked for", () -> "Multi Factor Authentication".equals(SdkTestSupport.dialogTitle()));
        SdkTestSupport.findView(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), EditText.class).setText("012345");
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE));
        SdkTestSupport.waitFor("power mode", () -> SdkStateManager.getInstance().state instanceof PowerModeController);
        String token = SecuredStorage.getInstance().loadJson("POWER_MODE_TOKEN").optString("token");
        assertFalse(token.isEmpty());
        backgroundAndBack(main);
        SdkTestSupport.waitFor("whoAmI", () -> server.requests.contains("GET /api/private/whoAmI/" + token));
        SdkTestSupport.settle();
        assertTrue("a live token stays", SdkStateManager.getInstance().state instanceof PowerModeController && ViewUtils2.isLoggedIn());

        tapMainBubble();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("What would you like to do?", shadowOf(menu).getTitle().toString());
        shadowOf(menu).clickOnItem(1); // Preview
        SdkTestSupport.waitFor("the campaign list", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        main.pause();
        ActivityController<WMPromotionsActivity> list = Robolectric.buildActivity(WMPromotionsActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        main.stop();
        View content = list.get().getWindow().getDecorView();
        SdkTestSupport.waitFor("the campaigns listed", () -> texts(content).contains("Welcome popup"));
        assertTrue(texts(content).toString(), texts(content).containsAll(Arrays.asList("One-question survey",
                "Walkthrough of the main screen", "Tip shown by ABBI.trigger(\"tip\")")));
        // a rotation recreates the list activity with its one list, not a second one over it
        list.recreate();
        SdkTestSupport.waitFor("the campaigns listed again", () -> texts(list.get().getWindow().getDecorView()).contains("Welcome popup"));
        assertEquals(1, list.get().getSupportFragmentManager().getFragments().stream().filter(f -> f instanceof PromotionListFragment3).count());

        // a token the server no longer knows (whoAmI refused) ends power mode and is removed
        SecuredStorage.getInstance().save("POWER_MODE_TOKEN", new JSONObject().put("token", "expired").toString());
        backgroundAndBack(list);
        SdkTestSupport.waitFor("logged out", () -> !ViewUtils2.isLoggedIn() && SdkStateManager.getInstance().state instanceof WalkMeSession);
    }

    private static void backgroundAndBack(ActivityController<?> activity) {
        activity.pause().stop();
        activity.restart().start().resume();
    }
}
