/*
 * Starts the SDK from its own Application with a session timeout of 0 and both the self-hosted and
 * proxy URLs taken from the abbi.server.url property. The test then drives MainActivity and
 * SecondActivity through their lifecycles with Robolectric controllers. It checks, by the events
 * posted to the StubServer, that moving between activities is a view transition and that a return
 * from background starts a new session.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;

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

import static org.junit.Assert.assertFalse;

/** The session: the SDK follows the app's activities, and a return from background after the timeout starts a new session. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SessionTest.App.class)
public class SessionTest {

    /** The example's start with a session timeout of 0 s, so every return from background comes after the timeout. */
    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            // Read when the application is created, so the StubServer's URL has to be in the
            // property by then.
            String serverUrl = System.getProperty("abbi.server.url");
            WMStartOptions options = new WMStartOptions(ExampleApp.APP_KEY, ExampleApp.APP_SECRET, this);
            options.setSelfHostedURL(serverUrl);
            options.setProxyGatewayURL(serverUrl);
            options.setProxyGatewayMode(WMProxyOptionMode.WM_PROXY_OPTION_MODE_ALL);
            options.setSessionTimeout(0);
            ABBI.start(options);
        }
    }

    public static class SecondActivity extends Activity {
    }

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
    public void secondActivityIsAViewTransitionAndReturnAfterTimeoutStartsNewSession() throws Exception {
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SdkTestSupport.waitFor("session_started", () -> SdkTestSupport.posted(server, "events", "session_started"));
        String firstSession = SdkTestSupport.sessionIdOf(server, "session_started");

        // Pause the first, set up the second, then stop the first: one activity is always started,
        // so the SDK sees no background.
        main.pause();
        ActivityController<SecondActivity> second = Robolectric.buildActivity(SecondActivity.class).setup();
        main.stop();
        SdkTestSupport.waitFor("view_transition to SecondActivity", () -> SdkTestSupport.posted(server, "events", "\"to_view\":\"SecondActivity\""));
        SdkTestSupport.settle();
        assertFalse("one activity stopped while another shows is no background", SdkTestSupport.posted(server, "events", "app_entered_bg"));

        // With the second activity stopped none is started, so the app enters the background.
        second.pause().stop();
        SdkTestSupport.waitFor("app_entered_bg", () -> SdkTestSupport.posted(server, "events", "app_entered_bg"));
        second.restart().resume();
        // A timeout of 0 means this return always comes after it, so a session_started with a new
        // id is posted.
        SdkTestSupport.waitFor("a new session_started", () -> !firstSession.equals(SdkTestSupport.sessionIdOf(server, "session_started")));
    }
}
