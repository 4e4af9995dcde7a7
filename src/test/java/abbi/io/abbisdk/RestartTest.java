/*
 * Drives the example app's SDK against the stub server. A first ABBI.restart right after
 * session_started must leave the app data fetched only once. The stored configuration time is then
 * moved back so that a second restart fetches again and posts a session_started with a new session
 * id. Pausing and stopping the activity afterwards must still produce app_entered_bg.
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

import java.util.Collections;

import abbi.io.example.ExampleApp;
import abbi.io.example.MainActivity;
import abbi.io.stubs.StubServer;

import static org.junit.Assert.assertEquals;

/** ABBI.restart: refused in the first 30 s, then fetches the app data again in a new session that still follows the app. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class RestartTest {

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
    public void restartFetchesAgainInANewSessionThatStillSeesTheAppGoToBackground() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SdkTestSupport.waitFor("session_started", () -> SdkTestSupport.posted(server, "events", "session_started"));
        String session = SdkTestSupport.sessionIdOf(server, "session_started");
        ABBI.restart();
        // settle drains the SDK's serial queue and request pool, so a refetch, had the restart
        // made one, would already be counted.
        SdkTestSupport.settle();
        assertEquals(1, Collections.frequency(server.requests, "GET /api/apps"));

        // The configuration time is moved back instead of sleeping, so the next restart falls
        // outside the refused window.
        SessionData.getInstance().configurationTime -= 31_000; // as if the app data came 31 s ago
        ABBI.restart();
        SdkTestSupport.waitFor("a new session_started", () -> !session.equals(SdkTestSupport.sessionIdOf(server, "session_started")));
        assertEquals(2, Collections.frequency(server.requests, "GET /api/apps"));
        main.pause().stop();
        SdkTestSupport.waitFor("app_entered_bg", () -> SdkTestSupport.posted(server, "events", "app_entered_bg"));
    }
}
