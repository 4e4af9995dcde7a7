/*
 * Runs the example app with the SDK under Robolectric against one StubServer per class and checks
 * the SDK's controls through the requests and posts that server records and through the SDK's
 * singletons. The default uncaught handler is installed before the server starts, so crashes the
 * SDK passes on are collected in passedOn. Each test first waits for session_started. All tests
 * share the server and its request list, so a count is always compared with a baseline read
 * earlier in the same test.
 */
package abbi.io.abbisdk;

import android.app.Activity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import abbi.io.example.ExampleApp;
import abbi.io.example.MainActivity;
import abbi.io.stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** The running SDK's controls: the crash handler, ABBI.setFlag, ABBI.setLanguage's rules, the session's renewal rules and the app data sent. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class SessionControlTest {

    private static StubServer server;
    /**
     * Synchronized because the handler adds from the crashing worker thread while the test reads
     * on its own thread.
     */
    private static final List<Throwable> passedOn = Collections.synchronizedList(new ArrayList<Throwable>());

    @BeforeClass
    public static void startServer() throws Exception {
        // Set before the SDK starts: its crash handler hands crashes on to this one instead of calling System.exit.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> passedOn.add(e));
        server = SdkTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void sessionStarted() throws Exception {
        // Later tests find the session_started of earlier ones on the shared server, so this waits
        // only until the app's first session has been posted.
        SdkTestSupport.waitFor("session_started", () -> SdkTestSupport.posted(server, "events", "session_started"));
    }

    @Test
    public void uncaughtExceptionIsPostedToLogsAndPassedOn() throws Exception {
        IllegalStateException crash = new IllegalStateException("crash in a worker");
        Thread worker = new Thread(() -> {
            throw crash;
        });
        worker.start();
        // join returns only after the dying thread has run its uncaught handler, so passedOn
        // already holds the crash when the report arrives.
        worker.join();
        // The report's body carries the exception message, which is how it is matched among the
        // logs posts.
        SdkTestSupport.waitFor("crash report", () -> SdkTestSupport.posted(server, "logs", "crash in a worker"));
        assertTrue(passedOn.contains(crash));
    }

    @Test
    public void flagsTurnLogsOnAndResetTheActivityTracker() throws Exception {
        assertFalse(WalkMeLog.enabled);
        ABBI.setFlag(1739);
        assertTrue(WalkMeLog.enabled);

        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SdkController.getInstance().setCurrentActivity(activity); // as ABBI.start(key, secret, activity) hands it over
        // Once the SDK tracks the activity, the window's callback is no longer the activity
        // itself.
        assertNotSame(activity, activity.getWindow().getCallback());
        ABBI.setFlag(8888);
        // Flag 8888 puts the activity's own callback back on the window.
        assertSame(activity, activity.getWindow().getCallback());
    }

    @Test
    public void shortAbsenceResumesTheSessionAndOneLongerThanTheFetchIntervalFetchesAgain() throws Exception {
        int[] starts = {0};
        SessionTracker.SessionListener listener = new SessionTracker.SessionListener() {
            public void onSessionStart() {
                starts[0]++;
            }

            public void onSessionPause() {
            }
        };
        // The 1800 is the fetch interval in seconds: the 1801_000 ms moved off below is one second
        // beyond it.
        SessionTracker tracker = new SessionTracker(listener, 60, 1800, null);
        String session = SessionData.getInstance().getSessionId();
        tracker.setAppInBackground(true);
        tracker.setAppInBackground(false);
        SdkTestSupport.settle();
        assertEquals(session, SessionData.getInstance().getSessionId());
        // The listener has been called twice across construction and the one short return, yet the
        // session id is unchanged.
        assertEquals(2, starts[0]);

        int fetches = Collections.frequency(server.requests, "GET /api/apps");
        tracker.setAppInBackground(true);
        // Moves the recorded pause back instead of sleeping, so the next return looks like an
        // absence of 1801 s.
        tracker.lastPauseTime -= 1801_000; // away for longer than the fetch interval
        tracker.setAppInBackground(false);
        SdkTestSupport.waitFor("a new session_started", () -> !session.equals(SdkTestSupport.sessionIdOf(server, "session_started")));
        // Exactly one more app fetch: the long absence triggers a single new GET /api/apps.
        assertEquals(fetches + 1, Collections.frequency(server.requests, "GET /api/apps"));
    }

    @Test
    public void setLanguageRestartsOnlyForAnotherLanguageAndOneWithoutTranslationLeavesTextUntranslated() throws Exception {
        String language = SessionData.getInstance().getLanguage();
        int fetches = Collections.frequency(server.requests, "GET /api/apps");
        ABBI.setLanguage(language);
        SdkTestSupport.settle();
        // Setting the language already in use fetches nothing.
        assertEquals(fetches, Collections.frequency(server.requests, "GET /api/apps"));

        String session = SdkTestSupport.sessionIdOf(server, "session_started");
        ABBI.setLanguage("Klingon");
        // A language that differs from the current one restarts the SDK, which shows as a
        // session_started with a new id.
        SdkTestSupport.waitFor("a session in Klingon", () -> !session.equals(SdkTestSupport.sessionIdOf(server, "session_started")));
        assertNull(TextResolver.getInstance().translateKey("welcome.title"));
        // No translations are requested for this language, so translateKey has nothing to return
        // and gives null.
        assertFalse(server.requests.contains("GET /api/translations/Klingon"));
    }

    @Test
    public void eventsCarryTheAppDataAndTheUserIdOnceSet() throws Exception {
        assertTrue(SdkTestSupport.posted(server, "events", "\"bundle_id\":\"abbi.io.abbisdk\""));
        assertTrue(SdkTestSupport.posted(server, "events", "\"installation_id\":\"" + SessionData.getInstance().installationId + "\""));
        // Before setUserId no event carries an app_user_id key.
        assertFalse("a default_ id is no app user id", SdkTestSupport.posted(server, "events", "app_user_id"));

        ABBI.setUserId("user-7");
        ABBI.setScreenID("Checkout");
        // setScreenID posts a view_transition, which now carries the id set just before as
        // app_user_id and as uid.
        SdkTestSupport.waitFor("view_transition with the user id", () -> SdkTestSupport.posted(server, "events", "\"app_user_id\":\"user-7\""));
        assertTrue(SdkTestSupport.posted(server, "events", "\"uid\":\"user-7\""));
    }
}
