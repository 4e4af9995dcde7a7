/*
 * Checks ABBI.stop through the posts the StubServer records. A call soon after the app data
 * arrived is refused, and a call once configurationTime lies 31 s back posts session_stopped.
 * After that, flags, screen ids, goals and new activities produce no further posts.
 */
package abbi.io.abbisdk;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import abbi.io.example.ExampleApp;
import abbi.io.example.MainActivity;
import abbi.io.stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** ABBI.stop: refused in the first 30 s, then posts session_stopped, and the SDK sends nothing more. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class StopTest {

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
    public void stopPostsSessionStoppedAndThenTheSdkIsSilent() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SdkTestSupport.waitFor("session_started", () -> SdkTestSupport.posted(server, "events", "session_started"));
        ABBI.stop();
        SdkTestSupport.settle();
        // This first stop comes right after session_started, too early for session_stopped to be
        // posted.
        assertFalse(SdkTestSupport.posted(server, "events", "session_stopped"));

        // Moving configurationTime back 31 s lets the next stop pass the 30 s limit without
        // waiting.
        SessionData.getInstance().configurationTime -= 31_000; // as if the app data came 31 s ago
        ABBI.stop();
        SdkTestSupport.waitFor("session_stopped", () -> SdkTestSupport.posted(server, "events", "session_stopped"));
        SdkTestSupport.settle();
        // Baseline of posts once session_stopped has been sent; nothing below may add to it.
        int posts = server.posts.size();

        ABBI.setFlag(1739);
        ABBI.setScreenID("Checkout");
        ABBI.sendGoal("after_stop", null);
        main.pause().stop();
        Robolectric.buildActivity(MainActivity.class).setup();
        SdkTestSupport.settle();
        // Unlike in a running SDK, flag 1739 no longer turns logging on after stop.
        assertFalse(WalkMeLog.enabled);
        assertEquals(posts, server.posts.size());
    }
}
