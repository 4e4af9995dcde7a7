/*
 * Plays walkthrough campaign 103 against the test server, which is started once on a copy of the
 * data whose promotion list is cut down to that campaign. The first test lets the example app run
 * the walkthrough by itself. It checks each step's tooltip text, placement and colours, how taps
 * and the editor action move the steps, and the events the server receives. The second test drives
 * a WalkthroughPlayer directly through a proxy listener, with the step's target view taken out of
 * the layout and later put back. Helpers find the tooltip among the decor view's children, tap by
 * sending down and up events at a rectangle's centre, and scan the server's stored posts.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import abbi.io.abbisdk.model.WMPromotionObject;
import abbi.io.abbisdk.ui.tooltip.Tooltip;
import abbi.io.example.ExampleApp;
import abbi.io.example.MainActivity;
import abbi.io.stubs.StubServer;

import static abbi.io.abbisdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

/** Walkthroughs: campaign 103 (SWT) leads through the example's field and button with tooltips. */
@RunWith(RobolectricTestRunner.class)
public class WalkthroughTest {

    /**
     * Shared by both tests; the event checks read its stored posts.
     */
    private static StubServer server;

    /** The server stand-in on a copy of stubs/data where the walkthrough is the only campaign. */
    @BeforeClass
    public static void startServer() throws Exception {
        // The rewrite below changes only this copy, so stubs/data stays as the other test classes
        // read it.
        Path data = SdkTestSupport.copyData();
        Path list = data.resolve("promotions.json");
        JSONObject promotions = new JSONObject(new String(Files.readAllBytes(list), StandardCharsets.UTF_8));
        JSONArray walkthroughOnly = new JSONArray();
        // Keeps only the "*" entries whose _id is 103; a list of three campaigns that includes 103
        // becomes a one-element array.
        for (int i = 0; i < promotions.getJSONArray("*").length(); i++) {
            if (promotions.getJSONArray("*").getJSONObject(i).getInt("_id") == 103) {
                walkthroughOnly.put(promotions.getJSONArray("*").get(i));
            }
        }
        // Replaces the "*" array and writes the file before the server starts, so the server's
        // first answer is already cut down.
        Files.write(list, promotions.put("*", walkthroughOnly).toString().getBytes(StandardCharsets.UTF_8));
        server = SdkTestSupport.startServer(data);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    @Config(application = ExampleApp.class)
    public void walkthroughShowsStepTooltipsOnFieldThenButtonAndEnds() throws Exception {
        // Nothing here starts the walkthrough: the example application configured for this test
        // brings the SDK up, and the SDK shows the campaign itself.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText field = activity.findViewById(MainActivity.FIELD_ID);
        View button = activity.findViewById(MainActivity.BUTTON_ID);

        // tooltipText gives null while no popup exists, so this wait only ends once step 1's popup
        // shows this text.
        waitFor("step 1's tooltip", () -> "Type your name here".equals(tooltipText(activity)));
        Tooltip.TooltipPopup tooltip = tooltip(activity);
        assertBelow(field, tooltip);
        // the bubble is filled with the style's background-color and writes in its color
        assertEquals(0xFF333333, tooltip.fillPaint.getColor());
        // The content view is cast to TextView because the popup keeps it as a general view.
        assertEquals(Color.WHITE, ((TextView) tooltip.content).getCurrentTextColor());
        // The trailing comma stops "step_idx":1 from also matching "step_idx":12.
        waitFor("step 1's impression", () -> event("step_imp", "\"step_idx\":1,"));

        // on an input step, a tap on the field (it only focuses it) or beside it leaves the step where it is
        tap(activity, field);
        // This rectangle's centre is (5, 305), the point the tap lands on beside the field.
        tap(activity, new Rect(0, 300, 10, 310));
        // After both taps the current step is still the first one.
        assertEquals(1, (int) PromotionManager3.getInstance().walkthroughPlayer.getCurrentStep().getStepUuid());

        field.setText("Ann");
        // On the input step, entering text and sending the Done action is what moves the
        // walkthrough to step 2.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("step 2's tooltip", () -> "Then tap Continue".equals(tooltipText(activity)));
        assertBelow(button, tooltip(activity));
        // Moving on posts a step_clk for step 1 and an impression for step 2 that names step 1 as
        // prev_step_idx.
        waitFor("step 2's impression", () -> event("step_clk", "\"step_idx\":1,") && event("step_imp", "\"step_idx\":2,\"prev_step_idx\":1"));

        tap(activity, button);
        waitFor("the walkthrough's end", () -> event("step_clk", "\"step_idx\":2,") && event("promo_clk", "abbi:\\/\\/ok"));
        // Ending the walkthrough removes the popup from the decor view, so tooltip() returns null.
        waitFor("the tooltip gone", () -> tooltip(activity) == null);
    }

    /** The step runner retries a step whose target is not on screen, and plays it once the target is there. */
    @Test
    public void stepWhoseTargetIsMissingWaitsForIt() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The player looks for targets on the current activity, so this activity is set by hand.
        SdkController.getInstance().setCurrentActivity(activity);
        View button = activity.findViewById(MainActivity.BUTTON_ID);
        ViewGroup layout = (ViewGroup) button.getParent();
        // Taking the button out leaves step 2 without a target on screen.
        layout.removeView(button);
        // The campaign is read straight from the data file, with no server call.
        WalkthroughPromotion walkthrough = (WalkthroughPromotion) WMPromotionObject.promotionWithData(new JSONObject(
                new String(Files.readAllBytes(Paths.get("stubs/data/campaigns/103.json")), StandardCharsets.UTF_8)));
        // The listener writes these lists while the waits read them, so they are copy-on-write
        // lists.
        List<String> calls = new CopyOnWriteArrayList<>();
        List<WeakViewWrapper> targets = new CopyOnWriteArrayList<>();
        // The proxy implements the listener interface and records every method name; a
        // four-argument call's last argument is kept as the step's target wrapper.
        WalkthroughPlayer player = new WalkthroughPlayer((WalkthroughPlayer.WalkThroughListener) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WalkthroughPlayer.WalkThroughListener.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    if (args.length == 4) targets.add((WeakViewWrapper) args[3]);
                    return null;
                }));

        // Starts at step 2, the step whose target is the removed button.
        player.playFrom(walkthrough, 2);
        // Lets the scheduler make retries on the missing target before the check below.
        waitFor("a few tries", () -> player.stepScheduler.retryCount < 37);
        // While the target is missing, no step may be updated or ended; the failure message lists
        // the calls made.
        assertFalse(calls.toString(), calls.contains("onStepUpdate") || calls.contains("onStepEnd"));

        // Once the button is back, a later retry finds it and plays the step.
        layout.addView(button);
        waitFor("the step played on the button", () -> !targets.isEmpty());
        // The wrapper must hold the very button object, not an equal view.
        assertSame(button, targets.get(0).getView());
    }

    /** The style's gravity is bottom: the bubble (the arrow's room included) starts at the view's bottom, centred on it. */
    private static void assertBelow(View view, Tooltip.TooltipPopup tooltip) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        // The bubble's top edge must meet the view's bottom edge exactly.
        assertEquals(rect.bottom, tooltip.bubble.top);
        // Rect.centerX rounds down, hence the tolerance of 1: a view from 0 to 101 gives 50, and a
        // bubble centre of 50.5 still passes.
        assertEquals(rect.centerX(), tooltip.bubble.centerX(), 1);
    }

    /** Whether the server got an event of the type whose body contains the text. */
    private static boolean event(String type, String text) {
        // posts is a synchronized list, and iterating it needs a hold on the list itself.
        synchronized (server.posts) {
            for (String post : server.posts) {
                // The server stores each post as its path's last segment, a space and the body, so
                // "events " picks event posts.
                if (post.startsWith("events ") && post.contains("\"type\":\"" + type + "\"") && post.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static Tooltip.TooltipPopup tooltip(Activity activity) {
        // Only the decor view's direct children are searched; the first popup found is returned,
        // or null if there is none.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        for (int i = 0; i < decor.getChildCount(); i++) {
            if (decor.getChildAt(i) instanceof Tooltip.TooltipPopup) {
                return (Tooltip.TooltipPopup) decor.getChildAt(i);
            }
        }
        return null;
    }

    private static String tooltipText(Activity activity) {
        Tooltip.TooltipPopup tooltip = tooltip(activity);
        return tooltip != null ? ((TextView) tooltip.content).getText().toString() : null;
    }

    private static void tap(Activity activity, View view) {
        Rect rect = new Rect();
        view.getGlobalVisibleRect(rect);
        tap(activity, rect);
    }

    private static void tap(Activity activity, Rect rect) {
        View decor = activity.getWindow().getDecorView();
        // Down and up are sent at the same point through the decor view, so the whole window's
        // touch handling sees a full tap, not just the target view.
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, rect.exactCenterX(), rect.exactCenterY(), 0));
        decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, rect.exactCenterX(), rect.exactCenterY(), 0));
    }
}
