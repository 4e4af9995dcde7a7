/*
 * Starts the example app through an Application whose start options set the language to Deutsch,
 * with every URL pointing at the stub server. The test expects the German translation to be
 * fetched and used for the startup popup and for posted events, and the English one not to be
 * fetched. It then expects ABBI.setLanguage("English") to fetch English and change how
 * TextResolver translates keys. shows searches the view tree depth first for the popup text.
 */
package abbi.io.abbisdk;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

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

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Languages: the session's language picks the translation that campaign text is resolved with. */
@RunWith(RobolectricTestRunner.class)
@Config(application = LanguageTest.App.class)
public class LanguageTest {

    /** The example's start with the language set in the start options. */
    public static class App extends Application {
        @Override
        public void onCreate() {
            super.onCreate();
            // The stub server's URL comes from the abbi.server.url system property; both the
            // self-hosted and the proxy gateway URL are set to it.
            String serverUrl = System.getProperty("abbi.server.url");
            WMStartOptions options = new WMStartOptions(ExampleApp.APP_KEY, ExampleApp.APP_SECRET, this);
            options.setSelfHostedURL(serverUrl);
            options.setProxyGatewayURL(serverUrl);
            options.setProxyGatewayMode(WMProxyOptionMode.WM_PROXY_OPTION_MODE_ALL);
            options.setLanguage("Deutsch");
            ABBI.start(options);
        }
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
    public void startLanguageIsFetchedAndUsedAndSetLanguageSwitchesIt() throws Exception {
        View window = Robolectric.buildActivity(MainActivity.class).setup().get().getWindow().getDecorView();
        SdkTestSupport.waitFor("the popup in German", () -> shows(window, "Willkommen im Beispiel"));
        // server.requests holds request lines; German is fetched by its code de, and English is
        // not requested until the switch below.
        assertTrue(server.requests.contains("GET /api/translations/de"));
        assertFalse(server.requests.contains("GET /api/translations/en"));
        SdkTestSupport.waitFor("events in German", () -> SdkTestSupport.posted(server, "events", "\"language\":\"Deutsch\""));

        ABBI.setLanguage("English");
        // The switch is awaited rather than asserted at once; it is done when welcome.title
        // resolves to the English text.
        SdkTestSupport.waitFor("the English translation", () -> "Welcome to the example".equals(TextResolver.getInstance().translateKey("welcome.title")));
        assertTrue(server.requests.contains("GET /api/translations/en"));
    }

    /** Whether the view or one inside it is a TextView showing the text. */
    private static boolean shows(View view, String text) {
        // contentEquals compares against the CharSequence the TextView holds, which need not be a
        // String.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return true;
        }
        // The loop condition checks instanceof on each round, so a plain View never enters the
        // loop and returns false.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (shows(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }
}
