package abbi.io.abbisdk;

import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import abbi.io.stubs.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The server stand-in for a test class, and the main looper run until what a test waits for happens. */
public final class SdkTestSupport {

    private SdkTestSupport() {
    }

    /** Starts the stand-in on a free port and points the example app (abbi.server.url) at it. */
    public static StubServer startServer() throws Exception {
        return startServer(Paths.get("stubs/data"));
    }

    /** The same, on the given data folder. */
    public static StubServer startServer(Path data) throws Exception {
        StubServer server = new StubServer(data);
        System.setProperty("abbi.server.url", server.start(0));
        return server;
    }

    /** A copy of stubs/data in a temporary folder, for a test that changes what its server serves. */
    public static Path copyData() throws IOException {
        Path source = Paths.get("stubs/data");
        Path data = Files.createTempDirectory("stub-data");
        try (Stream<Path> files = Files.walk(source)) {
            for (Path file : (Iterable<Path>) files::iterator) {
                Files.copy(file, data.resolve(source.relativize(file).toString()), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return data;
    }

    /** Runs the main looper, its clock keeping pace, while background work goes on, until the condition holds (at most 10 s). */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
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

    /** How many events of the given type the server got for the campaign. */
    public static int campaignEvents(StubServer server, String type, String promotionId) {
        int count = 0;
        synchronized (server.posts) {
            for (String post : server.posts) {
                if (post.startsWith("events ") && post.contains("\"type\":\"" + type + "\"")
                        && post.contains("\"promotion_id\":\"" + promotionId + "\"")) {
                    count++;
                }
            }
        }
        return count;
    }

    /** The first view of the given class in the tree under root (depth first), or null. */
    public static <T extends View> T findView(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = findView(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** The session_id of the last event of the given type the server got, or null. */
    public static String sessionIdOf(StubServer server, String type) {
        String id = null;
        synchronized (server.posts) {
            for (String post : server.posts) {
                if (post.startsWith("events ") && post.contains("\"type\":\"" + type + "\"")) {
                    int at = post.indexOf("\"session_id\":\"") + 14;
                    id = post.substring(at, post.indexOf('"', at));
                }
            }
        }
        return id;
    }

    /** Waits until the SDK's serial queue has run what was queued so far and no request of the SDK is under way. */
    public static void settle() throws InterruptedException {
        AtomicBoolean reached = new AtomicBoolean();
        BackgroundExecutor.executeSerial(() -> reached.set(true));
        ThreadPoolExecutor requests = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        waitFor("the SDK to settle", () -> reached.get() && requests.getActiveCount() == 0 && requests.getQueue().isEmpty());
    }
}
