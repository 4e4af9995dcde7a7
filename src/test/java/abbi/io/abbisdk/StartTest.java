/*
 * Checks the first start: once MainActivity is set up, the SDK fetches the app definition and the
 * campaign list from the StubServer and posts session_started.
 */
package abbi.io.abbisdk;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import abbi.io.example.ExampleApp;
import abbi.io.example.MainActivity;
import abbi.io.stubs.StubServer;

import static org.junit.Assert.assertTrue;

/** The start: the example app starts the SDK against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class StartTest {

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
    public void startedSdkFetchesAppAndCampaignsAndPostsSessionStarted() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();

        SdkTestSupport.waitFor("session_started", () -> SdkTestSupport.posted(server, "events", "session_started"));
        // Both fetches are in the server's request list once session_started has been posted.
        assertTrue(server.requests.contains("GET /api/apps"));
        assertTrue(server.requests.contains("GET /api/promotionsSelfHosted"));
    }
}
