/*
 * Starts the example activity against a StubServer, then drives PromotionViewFactory2 directly.
 * Two close buttons with the same id must cost one GET of the icon, and a GIF element must load as
 * a RemoteImageView with two frames. A font list stored in preferences must be read back by
 * FontCache. The requests helper counts the GETs the server recorded for one path.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import org.json.JSONObject;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Images from the assets URL: downloaded once, then served from the cache; GIF frames decoded; fonts kept. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class AssetsTest {

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = SdkTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Counts exact "GET path" entries under the list's lock, since the server adds to the list
     * while tests run.
     */
    private static long requests(String path) {
        synchronized (server.requests) {
            return server.requests.stream().filter(r -> r.equals("GET " + path)).count();
        }
    }

    @Test
    public void imageIsDownloadedOnceThenLoadedFromTheCacheGifFramesDecodeAndFontsAreKept() throws Exception {
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        SdkTestSupport.waitFor("the SDK started", () -> SdkController.getInstance().getAppData() != null);

        ImageView first = PromotionViewFactory2.createCloseButton(activity, "101", null);
        SdkTestSupport.waitFor("the close icon", () -> first.getDrawable() != null);
        // Exactly one request after the first load; the second button must then come from the
        // cache, so the count stays at 1.
        assertEquals(1, requests("/sdk/Xclose.png"));
        ImageView second = PromotionViewFactory2.createCloseButton(activity, "101", null);
        SdkTestSupport.waitFor("the close icon again", () -> second.getDrawable() != null);
        assertEquals(1, requests("/sdk/Xclose.png"));

        // The URL is built from the SDK's assets URL, so the stub server serves frames.gif.
        JSONObject gif = new JSONObject().put("type", "img").put("url", ServerClient.getSdkAssetsUrl() + "frames.gif");
        View view = PromotionViewFactory2.createPromotionView(activity, null, new ElementData(gif, "0"),
                new RelativeLayout.LayoutParams(400, 400), null);
        RemoteImageView image = (RemoteImageView) view;
        SdkTestSupport.waitFor("the GIF's frames", () -> image.getDrawable() != null);
        assertEquals(2, image.frames.getFrameCount());
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // Either frame may be current when the pixel is read, so both colours are accepted.
        assertTrue(shown.getPixel(1, 1) == Color.RED || shown.getPixel(1, 1) == Color.BLUE);

        // The host's font list is kept under a key of the app version: the next configuration reads it back.
        FontCache fonts = FontCache.getInstance();
        AbbiPreferenceStore.getInstance().setValue(fonts.cacheKey, "fonts.key", "{\"Brand\":{\"path\":\"fonts/Brand.ttf\"}}");
        // Clearing the map first makes the assertion depend on the stored value rather than on a
        // map already in memory.
        fonts.fontsMap = null;
        fonts.updateCacheKey();
        assertTrue(fonts.fontsMap.has("Brand"));
    }
}
