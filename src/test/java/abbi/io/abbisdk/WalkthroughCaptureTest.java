/*
 * Signs in to power mode on the test server, chooses the smart walk-thru capture, and records two
 * steps: the text field, then the Continue button. For each step it waits for the overlay's guide,
 * taps the view, waits for and clicks the confirm button, and taps the view again. A tap on the
 * main bubble stops the capture, and the walkthrough is named and added. The test then reads the
 * segmentation post that the server stored.
 */
package abbi.io.abbisdk;

import android.app.AlertDialog;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import abbi.io.example.ExampleApp;
import abbi.io.example.MainActivity;
import abbi.io.stubs.StubServer;

import static abbi.io.abbisdk.SdkTestSupport.chooseCapture;
import static abbi.io.abbisdk.SdkTestSupport.click;
import static abbi.io.abbisdk.SdkTestSupport.dialogTitle;
import static abbi.io.abbisdk.SdkTestSupport.nameAndAdd;
import static abbi.io.abbisdk.SdkTestSupport.segmentationPost;
import static abbi.io.abbisdk.SdkTestSupport.tapMainBubble;
import static abbi.io.abbisdk.SdkTestSupport.tapOnWindow;
import static abbi.io.abbisdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** Power mode's smart walk-thru capture, from the sign-in (a test class of its own, as the SDK is started once a JVM). */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class WalkthroughCaptureTest {

    /**
     * Started before the class's one test and stopped after it, so the sign-in and the saved
     * walkthrough share one server.
     */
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
     * The field, then the Continue button: each picked with the capture guide, confirmed (V) and tapped again. The stop
     * tap asks a name (Add stays off while it is empty), and Add posts both steps.
     */
    @Test
    public void twoStepsAreNamedAndPosted() throws Exception {
        // The activity comes back already signed in against this server, which the capture menu
        // below needs.
        MainActivity activity = SdkTestSupport.startSignedIn(server).get();

        chooseCapture(2); // Capture Smart Walk-Thru
        // Read from the SDK singleton after capture is chosen; both loop rounds use this one
        // overlay.
        OverlayController overlay = SdkStateManager.getInstance().state.sdkContext.getOverlay();
        // Looked up once, before the loop, because the same confirm (V) view is waited for and
        // clicked for both steps.
        View confirm = overlay.bubbleView.getPreciseCaptureButtonsLayout().buttons.get(PreciseCaptureView.vKey);
        // The order of these ids sets the order of the recorded steps, which the checks below
        // expect: the field first, then the button.
        for (int id : new int[]{MainActivity.FIELD_ID, MainActivity.BUTTON_ID}) {
            // The guide must be shown and laid out (width above zero) before the tap that picks a
            // view.
            waitFor("the capture guide", () -> overlay.guideView.isShown() && overlay.guideView.getWidth() > 0);
            tapOnWindow(activity, activity.findViewById(id));
            waitFor("the confirm button", () -> confirm.isShown());
            click(confirm);
            // The second tap, after the confirm, is the action that gets recorded for the step.
            tapOnWindow(activity, activity.findViewById(id));
        }
        tapMainBubble(); // stop capture
        waitFor("Smart Walk-Thru Recorded", () -> "Smart Walk-Thru Recorded".equals(dialogTitle()));
        // The dialog's name box is still empty here, so its positive (Add) button must be
        // disabled.
        assertFalse("Add with an empty name", ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).isEnabled());
        nameAndAdd("Sign-up walkthrough");

        // The post arrives asynchronously, so the test waits for it before parsing it on the next
        // line.
        waitFor("the walkthrough posted", () -> segmentationPost(server, "Sign-up walkthrough") != null);
        JSONObject walkthrough = new JSONObject(segmentationPost(server, "Sign-up walkthrough")).getJSONObject("data");
        assertEquals("walkthrough", walkthrough.getString("category"));
        JSONArray steps = walkthrough.getJSONArray("client_ctx");
        // The message prints the whole step array if the count is not 2.
        assertEquals(steps.toString(), 2, steps.length());
        int[] ids = {MainActivity.FIELD_ID, MainActivity.BUTTON_ID};
        // Pairs with ids by index: the field records the label "Your name" with action "input",
        // and the button records "Continue" with "click".
        String[][] labelAndAction = {{"Your name", "input"}, {"Continue", "click"}};
        for (int i = 0; i < 2; i++) {
            JSONObject step = steps.getJSONObject(i);
            // artifact_data is a JSON object held as a string inside the step, so it is parsed a
            // second time.
            assertEquals(ids[i], new JSONObject(step.getString("artifact_data")).getInt("viewId"));
            assertEquals(labelAndAction[i][0], step.getString("artifact_label"));
            assertEquals(labelAndAction[i][1], step.getString("action"));
        }
    }
}
