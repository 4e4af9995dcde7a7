package abbi.io.abbisdk;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebMessage;
import android.webkit.WebView;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowWebView;

import java.util.concurrent.atomic.AtomicBoolean;

import abbi.io.example.ExampleApp;
import abbi.io.stubs.StubServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The web-view (hybrid app) job: the view scan attaches the JS bridge to the screen's WebView, the page answers
 * the bridge's poll, and a screen change the page reports reaches the server as a view_transition. Robolectric runs
 * no JavaScript: the test plays the page's script.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = WebBridgeTest.HybridApp.class)
public class WebBridgeTest {

    /** The example app, started as a hybrid app. */
    public static class HybridApp extends ExampleApp {
        @Override
        public void onCreate() {
            // The flag is set before super.onCreate, so it is already in place while ExampleApp's
            // own onCreate runs.
            ABBI.setFlag(ABBIFlags.ABBI_APP_HYBRID.getValue());
            super.onCreate();
        }
    }

    /** A hybrid app's screen: one WebView. */
    public static class HybridActivity extends Activity {
        WebView webView;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The WebView is the whole content view, so it is in the screen's hierarchy when the
            // view scan runs.
            webView = new WebView(this);
            setContentView(webView);
        }
    }

    private static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        // One stub server serves every test in this class, and stopServer stops it after the last
        // one.
        server = SdkTestSupport.startServer();
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Test
    public void screenChangeReportedByThePageIsPostedAsViewTransition() throws Exception {
        HybridActivity activity = Robolectric.buildActivity(HybridActivity.class).setup().get();
        // The native screen's transition comes first. Its to_view is the bare activity name,
        // unlike the page's at the end.
        SdkTestSupport.waitFor("view_transition", () -> SdkTestSupport.posted(server, "events", "\"type\":\"view_transition\",\"to_view\":\"HybridActivity\""));
        ShadowWebView page = shadowOf(activity.webView);
        // Robolectric only records the scripts the bridge evaluates. Waiting for the poll makes
        // the callback answered below the poll's callback.
        SdkTestSupport.waitFor("the bridge's poll", () -> String.valueOf(page.getLastEvaluatedJavascript()).contains("isBridgeLoaded"));
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());

        // The bridge tells the SDK's parts that it is loaded on a background thread; a listener registered after
        // theirs hears it after them, so once it has, AnalyticsManager listens to the page's screens.
        AtomicBoolean loaded = new AtomicBoolean();
        EventBroadcaster.EventListener listener = (topic, extras) -> loaded.set(true);
        EventBroadcaster.getInstance().register(listener, "walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED");
        // Answering "true" to the poll plays the page's script reporting that the bridge is
        // loaded.
        page.getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        SdkTestSupport.waitFor("the bridge loaded", loaded::get);
        // Unregistering keeps the listener from staying registered after this test.
        EventBroadcaster.getInstance().unregister(listener);

        // The page's script got the second port of the channel the bridge made, and reports a screen change on it.
        page.getCreatedPorts().get(0)[1].postMessage(
                new WebMessage("{\"handler\": \"onScreenChange\", \"data\": \"https://shop.example.com/cart\"}"));
        // The page's to_view joins the activity name, "www" and the URL-encoded page address,
        // where ":" becomes %3A and "/" becomes %2F.
        SdkTestSupport.waitFor("the page's view_transition", () -> SdkTestSupport.posted(server, "events",
                "\"type\":\"view_transition\",\"to_view\":\"HybridActivity|www|https%3A%2F%2Fshop.example.com%2Fcart\""));
    }
}
