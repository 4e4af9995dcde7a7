package abbi.io.abbisdk;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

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

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import abbi.io.example.ExampleApp;
import abbi.io.example.MainActivity;
import abbi.io.stubs.StubServer;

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
     * One method, as the SDK is started once: the wrong password is refused, the right one opens power mode whose menu
     * lists the stand-in's campaigns, a live token stays when the app comes back to the front and an expired one logs out.
     */
    @Test
    public void signInOpensMenuAndCampaignListAndAnExpiredTokenLogsOut() throws Exception {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        SdkTestSupport.waitFor("session_started", () -> SdkTestSupport.posted(server, "events", "session_started"));

        signIn("admin@example.com", "wrong");
        SdkTestSupport.waitFor("the error", () -> "Failed to Login".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        assertEquals("Wrong username or password", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(ViewUtils2.isLoggedIn());
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE)); // OK: the login again

        submitLogin("admin@example.com", "admin-pass");
        SdkTestSupport.waitFor("power mode", () -> SdkStateManager.getInstance().state instanceof PowerModeController);
        String token = SecuredStorage.getInstance().loadJson("POWER_MODE_TOKEN").optString("token");
        assertFalse(token.isEmpty());
        backgroundAndBack(main);
        SdkTestSupport.waitFor("whoAmI", () -> server.requests.contains("GET /api/private/whoAmI/" + token));
        SdkTestSupport.settle();
        assertTrue("a live token stays", SdkStateManager.getInstance().state instanceof PowerModeController && ViewUtils2.isLoggedIn());

        OverlayController overlay = SdkStateManager.getInstance().state.sdkContext.getOverlay();
        View bubble = overlay.bubbleView.getMainBubbleView();
        tap(overlay.bubbleView, bubble.getLeft() + bubble.getWidth() / 2f, bubble.getTop() + bubble.getHeight() / 2f);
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

        // a token the server no longer knows (whoAmI refused) ends power mode and is removed
        SecuredStorage.getInstance().save("POWER_MODE_TOKEN", new JSONObject().put("token", "expired").toString());
        backgroundAndBack(list);
        SdkTestSupport.waitFor("logged out", () -> !ViewUtils2.isLoggedIn() && SdkStateManager.getInstance().state instanceof WalkMeSession);
    }

    /** The entry gesture (as many fingers as power_mode.num_of_taps, held for its interval), then the login dialog filled in. */
    private void signIn(String user, String password) {
        int fingers = SdkController.getInstance().getPowerModeTaps();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 40 + 40 * i;
            coords[i].y = 300;
        }
        long now = SystemClock.uptimeMillis();
        main.get().getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SdkController.getInstance().getPowerModeDuration()));
        submitLogin(user, password);
    }

    private static void submitLogin(String user, String password) {
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = new ArrayList<>();
        collect(login.getWindow().getDecorView(), EditText.class, fields);
        fields.get(0).setText(user);
        fields.get(1).setText(password);
        click(login.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    private static void click(View button) {
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void backgroundAndBack(ActivityController<?> activity) {
        activity.pause().stop();
        activity.restart().start().resume();
    }

    private static void tap(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<String> texts(View root) {
        List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, views);
        List<String> texts = new ArrayList<>();
        for (TextView view : views) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    private static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }
}
