package abbi.io.abbisdk;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import abbi.io.example.ExampleApp;
import abbi.io.example.MainActivity;
import abbi.io.stubs.StubServer;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The SDK's stores: secrets encrypted at rest, campaign content kept between launches. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class StorageTest {

    private static StubServer server;

    private static Path data;
    private static int port;

    /** The stand-in serves a copy of the data, so that a campaign can change between launches. */
    @BeforeClass
    public static void startServer() throws Exception {
        // The data is copied so that replace() never edits stubs/data itself.
        data = SdkTestSupport.copyData();
        server = new StubServer(data);
        // Port 0 takes any free port. The URL ends in ":<port>/".
        String url = server.start(0);
        port = Integer.parseInt(url.replaceAll(".*:(\\d+)/", "$1"));
        // Must be set before the SDK starts, which reads it.
        System.setProperty("abbi.server.url", url);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /** Runs a call off the main thread, as the SDK reads its Room store (Room refuses the main thread). */
    static <T> T offMain(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        // get() blocks until the call ends and rethrows its failure wrapped in an
        // ExecutionException.
        return task.get();
    }

    private static void replace(String file, String text, String by) throws Exception {
        Path path = data.resolve(file);
        String content = new String(Files.readAllBytes(path), StandardCharsets.UTF_8);
        // Fails loudly if the stub data no longer holds the text, instead of writing the file back
        // unchanged.
        assertTrue(content.contains(text));
        Files.write(path, content.replace(text, by).getBytes(StandardCharsets.UTF_8));
    }

    /** The stored content of a campaign, as the running data source reads it. */
    static String content(String id) {
        try {
            // Gives null before the SDK has a data source. String.valueOf in the test turns that
            // into "null".
            return offMain(() -> PromotionManager2.getInstance().dataSource == null ? null
                    : PromotionManager2.getInstance().dataSource.contentCache.getValue(id));
        } catch (Exception e) {
            // Wrapped unchecked so the helper fits inside the waitFor conditions.
            throw new RuntimeException(e);
        }
    }

    static boolean hasCampaign(String id) {
        try {
            return offMain(() -> PromotionManager2.getInstance().getPromotion(id)) != null;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void storedDataIsEncryptedAndCampaignsComeFromTheCacheUntilTheirRevisionChanges() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        // All three must be stored before the preferences are inspected.
        SdkTestSupport.waitFor("stored app, translations and campaigns", () -> SecuredStorage.getInstance().loadJson("APP_DEF") != null
                && SecuredStorage.getInstance().loadJson("TRANSLATION_DATA") != null && hasCampaign("101"));

        // App definition, campaign list and translations are in the preferences, none of them readable.
        String prefs = ABBI.getApp().getSharedPreferences(AbbiPreferenceStore.DEFAULT_PREFS_NAME, 0).getAll().toString();
        assertTrue(prefs.contains("PROMOTION_DATA") && prefs.contains("APP_DEF") && prefs.contains("TRANSLATION_DATA"));
        assertFalse(prefs.contains("Welcome popup") || prefs.contains("power_mode") || prefs.contains("Welcome to the example"));
        // Decrypted through SecuredStorage, the campaign list is readable.
        assertTrue(SecuredStorage.getInstance().loadJson("PROMOTION_DATA").toString().contains("Welcome popup"));
        // Campaign content is in the Room file, encrypted too.
        StringBuilder db = new StringBuilder();
        // Every file next to the "walkme" database is read, so journal files count too. ISO_8859_1
        // maps each byte to one char, so no bytes are lost.
        for (File file : ABBI.getApp().getDatabasePath("walkme").getParentFile().listFiles()) {
            db.append(new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1));
        }
        // "iv" shows sealed JSON in the file. A plain campaign key must not appear.
        assertTrue(db.toString().contains("\"iv\""));
        assertFalse(db.toString().contains("PROMOTION_BUILDER"));

        // The next start finds no server: the campaigns come from what the first one stored.
        server.stop();
        // Clears the campaigns held in memory, so the restart can only find them in storage.
        PromotionManager2.getInstance().resetPromoData();
        SdkCore.restartSdk(false);
        SdkTestSupport.waitFor("campaigns from the cache", () -> hasCampaign("101") && hasCampaign("103"));

        // The server is back with a new revision of campaign 101: only that one is fetched again.
        replace("promotions.json", "\"revision_id\": \"1\", \"groups\": []},\n    {\"_id\": 102", "\"revision_id\": \"2\", \"groups\": []},\n    {\"_id\": 102");
        replace("campaigns/101.json", "Hello from the server.", "Hello again.");
        // A new server with a fresh request log, so the check below sees only requests made after
        // the restart.
        server = new StubServer(data);
        server.start(port);
        PromotionManager2.getInstance().resetPromoData();
        SdkCore.restartSdk(false);
        SdkTestSupport.waitFor("the new revision", () -> String.valueOf(content("101")).contains("Hello again."));
        SdkTestSupport.waitFor("all campaigns", () -> hasCampaign("102") && hasCampaign("103") && hasCampaign("104"));
        // Campaign 102's revision is unchanged, so its content comes from the cache.
        assertFalse(server.requests.contains("GET /api/promotions/102"));
    }
}
