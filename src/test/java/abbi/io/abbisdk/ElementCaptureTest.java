package abbi.io.abbisdk;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.example.ExampleApp;
import abbi.io.example.MainActivity;
import abbi.io.stubs.StubServer;

import static abbi.io.abbisdk.SdkTestSupport.chooseCapture;
import static abbi.io.abbisdk.SdkTestSupport.dialogTitle;
import static abbi.io.abbisdk.SdkTestSupport.nameAndAdd;
import static abbi.io.abbisdk.SdkTestSupport.segmentationPost;
import static abbi.io.abbisdk.SdkTestSupport.tapOnWindow;
import static abbi.io.abbisdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

/** Power mode's element capture, from the sign-in (a test class of its own, as the SDK is started once a JVM). */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ElementCaptureTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SdkTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * A tap on the Continue button opens "Element Captured"; the named element is posted with its activity and view data,
     * and power mode's bubble is back.
     */
    @Test
    public void tappedViewIsNamedAndPosted() throws Exception {
        // Starts the example with power mode already signed in.
        MainActivity activity = SdkTestSupport.startSignedIn(server).get();

        // Option 1 of the capture choices is Capture Element.
        chooseCapture(1); // Capture Element
        // The tap goes through the window at the button's position, as a user's tap would.
        tapOnWindow(activity, activity.findViewById(MainActivity.BUTTON_ID));
        waitFor("Element Captured", () -> "Element Captured".equals(dialogTitle()));
        nameAndAdd("Continue button");
        waitFor("the element posted", () -> segmentationPost(server, "Continue button") != null);
        JSONObject element = new JSONObject(segmentationPost(server, "Continue button")).getJSONObject("data");
        assertEquals("element", element.getString("category"));
        // client_ctx is a string that holds JSON, so it is parsed a second time.
        JSONObject view = new JSONObject(element.getString("client_ctx"));
        assertEquals(MainActivity.class.getName(), view.getString("activity"));
        assertEquals(MainActivity.BUTTON_ID, view.getInt("viewId"));
        assertEquals("android.widget.Button", view.getString("className"));
        // Both checks are needed: the state must be power mode again, and its bubble must be
        // attached to a window.
        waitFor("power mode's bubble back over the app", () -> SdkStateManager.getInstance().state instanceof PowerModeController
                && SdkStateManager.getInstance().state.sdkContext.getOverlay().bubbleView.isAttachedToWindow());
    }
}
