package abbi.io.abbisdk;

import android.os.Looper;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import abbi.io.stubs.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The server stand-in for a test class, and the main looper run until what a test waits for happens. */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    /** Starts the stand-in on a free port and points the example app (abbi.server.url) at it. */
    public static StubServer startServer() throws Exception {
        StubServer server = new StubServer(Paths.get("stubs/data"));
        System.setProperty("abbi.server.url", server.start(0));
        return server;
    }

    /** Runs the main looper while background work goes on, until the condition holds (at most 10 s). */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Whether the server got a POST to the given endpoint whose body contains the text. */
    public static boolean posted(StubServer server, String endpoint, String text) {
        synchronized (server.posts) {
            for (String post : server.posts) {
                if (post.startsWith(endpoint + " ") && post.contains(text)) {
                    return true;
                }
            }
        }
        return false;
    }
}
