package abbi.io.abbisdk;

import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.List;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;
import abbi.io.example.ExampleApp;
import abbi.io.example.MainActivity;
import abbi.io.stubs.StubServer;

import static abbi.io.abbisdk.SdkTestSupport.click;
import static abbi.io.abbisdk.SdkTestSupport.closeScreen;
import static abbi.io.abbisdk.SdkTestSupport.openFromMenu;
import static abbi.io.abbisdk.SdkTestSupport.texts;
import static abbi.io.abbisdk.SdkTestSupport.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Power mode's App Info: its logs row turns the tracking on, then sends the tracked logs to the stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class PowerModeSendLogsTest {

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
    public void logsRowTracksThenUploadsTheLogFileToTheAppUrlOfTheSignIn() throws Exception {
        ActivityController<MainActivity> main = SdkTestSupport.startSignedIn(server);

        ActivityController<WMPromotionsActivity> info = openFromMenu(main, 4); // App Info
        click(logsButton(info, "Start Tracking SDK Logs", "Track Logs"));
        closeScreen(info, main);
        info = openFromMenu(main, 4);
        click(logsButton(info, "Send tracked logs to Guidebook Support", "Send Logs"));
        closeScreen(info, main);

        // the sign-in answer's app_url (stubs/data/auth.json), its route "logs"
        waitFor("the upload", () -> server.requests.contains("POST /api/private/apps/example-app/logs"));
        waitFor("the toast", () -> "Logs file was sent successfully".equals(ShadowToast.getTextOfLatestToast()));
        // the upload holds the tracked lines, written out before the copy that is sent
        assertTrue(SdkTestSupport.posted(server, "logs", "ABBI_SDK | Logs enabled"));
    }

    /** App Info's logs row, scrolled to as a user would, with its value and its button's text; and that button. */
    private static Button logsButton(ActivityController<WMPromotionsActivity> info, String value, String text) {
        ListView list = SdkTestSupport.findView(info.get().getWindow().getDecorView(), ListView.class);
        list.setSelection(list.getCount() - 1);
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> row = texts(list.getChildAt(i));
            if (row.contains("Guidebook Logs")) {
                assertTrue(row.toString(), row.containsAll(Arrays.asList(value, text)));
                return list.getChildAt(i).findViewById(R.id.abbi_walk_power_mode_send_logs_button);
            }
        }
        throw new AssertionError("no logs row");
    }
}
