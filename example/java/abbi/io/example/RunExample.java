package abbi.io.example;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Paths;

import abbi.io.abbisdk.ABBI;
import abbi.io.stubs.StubServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the example app as a device would: the server stand-in on a free local port, then ExampleApp created
 * (it starts the SDK), MainActivity launched and resumed, and the main looper run for a few seconds. Prints
 * what the SDK logged and the requests the server got, and saves the activity's window as
 * target/example-screenshot.png. Started by the README's run command.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RunExample {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = new StubServer(Paths.get("stubs/data"));
        // Port 0 lets the server choose a free port. The returned URL is read back by
        // ExampleApp.onCreate, which runs after this.
        System.setProperty("abbi.server.url", server.start(0));
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void run() throws Exception {
        // Routes android.util.Log output to stdout, so the SDK's log is printed with the run.
        ShadowLog.stream = System.out;
        ABBI.setFlag(1739); // the SDK's own log on, as a developer turns it on
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // Fifty rounds of a 100 ms real sleep plus 100 ms of looper time: about five seconds, so
        // background work can post results back to the main thread.
        for (int i = 0; i < 50; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
        }
        View decor = controller.get().getWindow().getDecorView();
        // The native graphics mode set on this class is what makes drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new android.graphics.Canvas(bitmap));
        // FileOutputStream fails if the target directory does not exist.
        File png = new File("target/example-screenshot.png");
        try (FileOutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("example: the server got " + server.requests.size() + " requests");
        for (String request : server.requests) {
            System.out.println("example:   " + request);
        }
        System.out.println("example: screenshot saved to " + png.getAbsolutePath());
    }
}
