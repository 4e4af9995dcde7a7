package abbi.io.example;

import android.app.Application;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.WMProxyOptionMode;
import abbi.io.abbisdk.WMStartOptions;

/**
 * The example host app: starts the SDK with its self-hosted server URL, and sends all its calls through the
 * same server as the SDK's proxy gateway (power mode's calls have no other setting). The URL is the system
 * property abbi.server.url.
 */
public class ExampleApp extends Application {

    public static final String APP_KEY = "example-app-key";
    public static final String APP_SECRET = "example-app-secret";

    @Override
    public void onCreate() {
        super.onCreate();
        // Without the abbi.server.url property a local server on port 8080 is assumed; RunExample
        // sets the property before this runs.
        String serverUrl = System.getProperty("abbi.server.url", "http://127.0.0.1:8080/");
        WMStartOptions options = new WMStartOptions(APP_KEY, APP_SECRET, this);
        options.setSelfHostedURL(serverUrl);
        options.setProxyGatewayURL(serverUrl);
        // Mode ALL routes every call through the gateway URL set on the line above.
        options.setProxyGatewayMode(WMProxyOptionMode.WM_PROXY_OPTION_MODE_ALL);
        ABBI.start(options);
    }
}
