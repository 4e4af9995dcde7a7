/*
 * Runs the example app with SessionTest.App against a stub server until the session start,
 * background and foreground events are posted. It then stops the server, so a goal can only be
 * kept offline. Backgrounding the app writes pending events to files in the app's events
 * directory, and these must not hold the goal in plain text. A new server on the same port must
 * then receive the stored batch once, marked offline. The second part stores two batches a second
 * apart and expects ABBI.restart to resend each once and leave the directory empty.
 */
package abbi.io.abbisdk;


import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import abbi.io.example.MainActivity;
import abbi.io.stubs.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Events that fail while the server is down are kept encrypted on the device and sent again, marked offline, once it is back or the SDK restarts. */
@RunWith(RobolectricTestRunner.class)
@Config(application = SessionTest.App.class)
public class OfflineEventsTest {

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
    public void eventsFailedWhileServerIsDownAreStoredEncryptedAndResentOffline() throws Exception {
        // The lifecycle events are awaited and settled first, so that startup traffic has been
        // posted before the server goes down.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        SdkTestSupport.waitFor("session_started", () -> SdkTestSupport.posted(server, "events", "session_started"));
        main.pause().stop();
        SdkTestSupport.waitFor("app_entered_bg", () -> SdkTestSupport.posted(server, "events", "app_entered_bg"));
        main.restart().resume();
        SdkTestSupport.waitFor("app_entered_fg", () -> SdkTestSupport.posted(server, "events", "app_entered_fg"));
        SdkTestSupport.settle();

        // From here on sending fails, which leaves the goal in the offline store.
        server.stop();
        File events = new File(RuntimeEnvironment.getApplication().getFilesDir(), "events");
        storeGoalOffline(main, "goal-while-offline", events, 1);
        for (File stored : events.listFiles()) {
            assertFalse("stored events are not plain text", read(stored.toPath()).contains("goal-while-offline"));
        }

        // A fresh server on the port taken from abbi.server.url, so the URL the SDK was started
        // with reaches it again; the field is replaced, so stopServer stops the latest server.
        server = new StubServer(Paths.get("stubs/data"));
        server.start(URI.create(System.getProperty("abbi.server.url")).getPort());
        main.restart().resume();
        // The resend is awaited after the app returns to the foreground.
        SdkTestSupport.waitFor("the stored goal sent again", () -> SdkTestSupport.posted(server, "events", "goal-while-offline"));
        SdkTestSupport.settle();
        List<String> resent = server.posts.stream().filter(p -> p.contains("goal-while-offline")).collect(Collectors.toList());
        // Counting the posts that contain the goal shows that the stored batch went out once and
        // was not sent again by a later flush.
        assertEquals("the stored batch is sent once", 1, resent.size());
        assertTrue(resent.get(0).contains("\"offline\":\"1\""));

        // two batches stored in the background are sent again once each by ABBI.restart, which leaves no file behind
        server.stop();
        storeGoalOffline(main, "first-goal-offline", events, 1);
        Thread.sleep(1000); // the stored files are named by the second
        main.restart().resume();
        // Two files are expected now, because the first batch stays stored while the server is
        // down.
        storeGoalOffline(main, "second-goal-offline", events, 2);
        server = new StubServer(Paths.get("stubs/data"));
        server.start(URI.create(System.getProperty("abbi.server.url")).getPort());
        SessionData.getInstance().configurationTime = System.currentTimeMillis() - 31_000; // as if the app data came 31 s ago
        ABBI.restart();
        // The wait also requires an empty directory, so restart must remove each file once it has
        // been sent.
        SdkTestSupport.waitFor("both stored goals sent again", () -> SdkTestSupport.posted(server, "events", "first-goal-offline")
                && SdkTestSupport.posted(server, "events", "second-goal-offline") && events.list().length == 0);
        SdkTestSupport.settle();
        assertEquals(1, server.posts.stream().filter(p -> p.contains("first-goal-offline")).count());
        assertEquals(1, server.posts.stream().filter(p -> p.contains("second-goal-offline")).count());
    }

    /** Sends the goal while the server is down, then puts the app in the background, which stores the pending events in a file of its own. */
    private static void storeGoalOffline(ActivityController<MainActivity> main, String goal, File events, int files) throws InterruptedException {
        ABBI.sendGoal(goal, Collections.emptyMap());
        // pendingEvents is read while holding the store's monitor, so the poll sees it under the
        // same lock as any code that synchronizes on the store.
        OfflineEventStore store = AnalyticsManager.getInstance().sessionInfo;
        SdkTestSupport.waitFor(goal + " kept offline", () -> {
            synchronized (store) {
                return store.pendingEvents.toString().contains(goal);
            }
        });
        main.pause().stop();
        // files is the total expected in the directory, including batches stored by earlier calls.
        SdkTestSupport.waitFor(goal + " stored", () -> events.list() != null && events.list().length == files);
        SdkTestSupport.settle();
    }

    private static String read(Path file) {
        try {
            return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        } catch (Exception e) {
            // Wraps the checked IO failure so that the helper can be called inside an assertion
            // expression.
            throw new IllegalStateException(e);
        }
    }
}
