package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import abbi.io.example.MainActivity;
import abbi.io.stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The server stand-in for a test class, the main looper run until what a test waits for happens, and a user's taps. */
public final class SdkTestSupport {

    /**
     * Static helpers only.
     */
    private SdkTestSupport() {
    }

    /** Starts the stand-in on a free port and points the example app (abbi.server.url) at it. */
    public static StubServer startServer() throws Exception {
        // The path is resolved against the working directory of the test run.
        return startServer(Paths.get("stubs/data"));
    }

    /** The same, on the given data folder. */
    public static StubServer startServer(Path data) throws Exception {
        StubServer server = new StubServer(data);
        // Port 0 lets the system pick a free port. start returns the URL the SDK is pointed at.
        System.setProperty("abbi.server.url", server.start(0));
        return server;
    }

    /** A copy of stubs/data in a temporary folder, for a test that changes what its server serves. */
    public static Path copyData() throws IOException {
        Path source = Paths.get("stubs/data");
        Path data = Files.createTempDirectory("stub-data");
        try (Stream<Path> files = Files.walk(source)) {
            // Files.walk yields each folder before its contents, so folders exist before their
            // files are copied in. The first entry is the source root itself, which maps onto the
            // temporary folder already made, hence REPLACE_EXISTING.
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return data;
    }

    /** Runs the main looper, its clock keeping pace, while background work goes on, until the condition holds (at most 10 s). */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        boolean met = condition.getAsBoolean();
        // 200 rounds of 50 ms make the 10 s limit. The sleep lets background threads run, and
        // idleFor moves the looper's clock by the same amount so delayed main-thread tasks fire in
        // step.
        for (int i = 0; i < 200 && !met; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            met = condition.getAsBoolean();
        }
        assertTrue("timed out waiting for " + what, met);
    }

    /** Whether the server got a POST to the given endpoint whose body contains the text. */
    public static boolean posted(StubServer server, String endpoint, String text) {
        // The lock is held while iterating, since the server's threads may append to the list
        // meanwhile.
        synchronized (server.posts) {
            for (String post : server.posts) {
                if (post.startsWith(endpoint + " ") && post.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** How many events of the given type the server got for the campaign. */
    public static int campaignEvents(StubServer server, String type, String promotionId) {
        int count = 0;
        synchronized (server.posts) {
            for (String post : server.posts) {
                // Matches the JSON text as written, with no space after a colon.
                if (post.startsWith("events ") && post.contains("\"type\":\"" + type + "\"")
                        && post.contains("\"promotion_id\":\"" + promotionId + "\"")) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The first view of the given class in the tree under root (depth first), or null. */
    public static <T extends View> T findView(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        // The loop condition also ends the search at a view that is not a ViewGroup.
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = findView(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The session_id of the last event of the given type the server got, or null. */
    public static String sessionIdOf(StubServer server, String type) {
        String id = null;
        synchronized (server.posts) {
            for (String post : server.posts) {
                if (post.startsWith("events ") && post.contains("\"type\":\"" + type + "\"")) {
                    // 14 is the length of "session_id":" with its quotes. A matching post without
                    // a session_id would give a wrong substring. A later match overwrites an
                    // earlier one, so the last one wins.
                    int at = post.indexOf("\"session_id\":\"") + 14;
                    id = post.substring(at, post.indexOf('"', at));
                }
            }
        }
        return id;
    }

    /** Waits until the SDK's serial queue has run what was queued so far and no request of the SDK is under way. */
    public static void settle() throws InterruptedException {
        AtomicBoolean reached = new AtomicBoolean();
        // A marker queued behind all earlier serial work: once it has run, everything before it
        // has run.
        BackgroundExecutor.executeSerial(() -> reached.set(true));
        // Requests are taken to run on AsyncTask's pool, which is read here as a
        // ThreadPoolExecutor.
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Goes through waitFor so the main looper keeps running while the queue drains.
        waitFor("the SDK to settle", () -> reached.get() && requests.getActiveCount() == 0 && requests.getQueue().isEmpty());
    }

    /** The example's activity started and, once the session has started, power mode signed in to as the stand-in's admin. */
    public static ActivityController<MainActivity> startSignedIn(StubServer server) throws InterruptedException {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("session_started", () -> posted(server, "events", "session_started"));
        signIn(main.get(), "admin@example.com", "admin-pass");
        waitFor("power mode", () -> SdkStateManager.getInstance().state instanceof PowerModeController);
        return main;
    }

    /** Power mode's entry gesture on the activity (as many fingers as power_mode.num_of_taps, held for its interval), then the login dialog filled in. */
    public static void signIn(Activity activity, String user, String password) {
        // The gesture needs exactly the configured number of pointers.
        int fingers = SdkController.getInstance().getPowerModeTaps();
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[fingers];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[fingers];
        for (int i = 0; i < fingers; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            // The fingers are 40 px apart so each pointer has a distinct position.
            coords[i].x = 40 + 40 * i;
            coords[i].y = 300;
        }
        long now = SystemClock.uptimeMillis();
        // Sent through the window's callback, so a wrapper the SDK set there sees it.
        activity.getWindow().getCallback().dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, fingers, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        // Moving the looper's clock by the hold interval lets the gesture's timer fire.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(SdkController.getInstance().getPowerModeDuration()));
        submitLogin(user, password);
    }

    /** The login dialog (the latest dialog) filled in and submitted. */
    public static void submitLogin(String user, String password) {
        AlertDialog login = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> fields = new ArrayList<>();
        collect(login.getWindow().getDecorView(), EditText.class, fields);
        // In depth-first order the first field is the user and the second the password.
        fields.get(0).setText(user);
        fields.get(1).setText(password);
        click(login.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** A tap on power mode's main bubble. */
    public static void tapMainBubble() {
        OverlayController overlay = SdkStateManager.getInstance().state.sdkContext.getOverlay();
        View bubble = overlay.bubbleView.getMainBubbleView();
        // The centre of the main bubble, in bubbleView's coordinates.
        tap(overlay.bubbleView, bubble.getLeft() + bubble.getWidth() / 2f, bubble.getTop() + bubble.getHeight() / 2f);
    }

    public static void click(View button) {
        button.performClick();
        // Runs what the click posted to the main thread.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A finger's down and up at (x, y) in the view's coordinates. */
    public static void tap(View view, float x, float y) {
        touch(view, x, y);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down, at the same point.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Every view of the given class in the tree under view, depth first. */
    public static <T extends View> void collect(View view, Class<T> type, List<T> out) {
        if (type.isInstance(view)) {
            out.add(type.cast(view));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), type, out);
            }
        }
    }

    /** The texts of every TextView in the tree under root, depth first. */
    public static List<String> texts(View root) {
        List<TextView> views = new ArrayList<>();
        collect(root, TextView.class, views);
        List<String> texts = new ArrayList<>();
        for (TextView view : views) {
            texts.add(view.getText().toString());
        }
        return texts;
    }

    /** Power mode's main bubble tapped, the item chosen in its menu, and the screen it opens over main, started. */
    public static ActivityController<WMPromotionsActivity> openFromMenu(ActivityController<?> main, int item) throws InterruptedException {
        // The tap position comes from the bubble's bounds, so the bubble must be laid out (width >
        // 0) first.
        waitFor("the main bubble", () -> {
            BubbleLayout bubbles = SdkStateManager.getInstance().state.sdkContext.getOverlay().bubbleView;
            return bubbles != null && bubbles.getMainBubbleView() != null && bubbles.getMainBubbleView().getWidth() > 0;
        });
        tapMainBubble();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        // Checks that the latest dialog is the menu before choosing an item from it.
        assertEquals("What would you like to do?", shadowOf(menu).getTitle().toString());
        shadowOf(menu).clickOnItem(item);
        waitFor("the screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        // This follows the platform's order: main paused, the new screen started, then main
        // stopped.
        main.pause();
        ActivityController<WMPromotionsActivity> screen = Robolectric.buildActivity(WMPromotionsActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        main.stop();
        return screen;
    }

    /** A screen that finished itself gone, and main, under it, back in front. */
    public static void closeScreen(ActivityController<WMPromotionsActivity> screen, ActivityController<?> main) {
        assertTrue(screen.get().isFinishing());
        screen.pause();
        // The reverse order: the screen paused, main back in front, then the screen stopped and
        // destroyed.
        main.restart().start().resume();
        screen.stop().destroy();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Power mode's main bubble, its menu's Capture, then the capture menu's item (0 screen, 1 element, 2 smart walk-thru). */
    public static void chooseCapture(int item) throws InterruptedException {
        settle();
        tapMainBubble();
        // Item 0 of the bubble's menu is Capture.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0); // Capture
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Capture", String.valueOf(shadowOf(menu).getTitle()));
        shadowOf(menu).clickOnItem(item);
        settle();
    }

    /**
     * A finger's tap on the view, dispatched to the activity's window, on the view's strip above or below power mode's
     * bubble (which takes the touches it covers: the middle of the example's views).
     */
    public static void tapOnWindow(Activity activity, View view) throws InterruptedException {
        Rect target = new Rect();
        Rect bubble = new Rect();
        view.getGlobalVisibleRect(target);
        SdkStateManager.getInstance().state.sdkContext.getOverlay().bubbleView.getGlobalVisibleRect(bubble);
        // Above the bubble: the middle between the view's top and the bubble's top. Otherwise: the
        // middle of the view below the bubble. With the view spanning 100 to 300 and the bubble
        // 150 to 250, y = 125.
        float y = target.top < bubble.top ? (target.top + bubble.top) / 2f : (Math.max(target.top, bubble.bottom) + target.bottom) / 2f;
        touch(activity.getWindow().getDecorView(), target.exactCenterX(), y);
        // The capture guide hit-tests the tap on its own thread, reading view bounds through temporaries that the main
        // thread's animations share: the main looper runs once that thread is done.
        CountDownLatch hitTested = new CountDownLatch(1);
        SdkStateManager.getInstance().state.sdkContext.getOverlay().guideView.log.getHandler().post(hitTested::countDown);
        assertTrue("the guide's hit test", hitTested.await(10, TimeUnit.SECONDS));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The title of the latest dialog while it shows, or null. */
    public static String dialogTitle() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when there is no dialog or it has been dismissed.
        return dialog != null && dialog.isShowing() ? String.valueOf(shadowOf(dialog).getTitle()) : null;
    }

    /** The name dialog's field filled in, then its Add. */
    public static void nameAndAdd(String name) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        findView(dialog.getWindow().getDecorView(), EditText.class).setText(name);
        click(dialog.getButton(AlertDialog.BUTTON_POSITIVE));
    }

    /** The body of the server's last POST to segmentations that contains the text, or null. */
    public static String segmentationPost(StubServer server, String text) {
        synchronized (server.requests) {
            // Searches from the newest request, so the last match is returned.
            for (int i = server.requests.size() - 1; i >= 0; i--) {
                String request = server.requests.get(i);
                // A request is recorded as "POST <path> {body}", and the body starts at the first
                // '{'.
                if (request.startsWith("POST ") && request.contains("/segmentations {") && request.contains(text)) {
                    return request.substring(request.indexOf('{'));
                }
            }
        }
        return null;
    }
}
