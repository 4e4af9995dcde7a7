/*
 * Keeps one WebView connected to injected JavaScript and offers element lookup, element tracking,
 * and click and screen listener registration on top of it. attachWebView holds the view weakly,
 * creates a WMJsBridgeInterface and, on the main thread, enables JavaScript settings and starts a
 * poll on a worker thread that repeats once per second. Each poll asks the page whether the bridge
 * is loaded. If it is not, the scripts are injected again; on the first positive answer a message
 * channel is set up (a JavaScript interface on older platforms) and bridgeReady turns on. Most
 * public calls become a JavaScript function call run through evaluateScript on the main looper,
 * and their JSON results are parsed into UiElement objects together with the WebView's location.
 * Polling ends and the bridge is killed once the view is gone or detached; reset clears all state.
 */
package abbi.io.abbisdk.jsbridge;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.SdkController;
import abbi.io.abbisdk.ContentStore;
import abbi.io.abbisdk.ViewUtils2;
import abbi.io.abbisdk.UiElement;
import abbi.io.abbisdk.ElementInfo;
import abbi.io.abbisdk.ElementInfo2;
import abbi.io.abbisdk.EventBroadcaster;
import abbi.io.abbisdk.WalkMeLog;
import abbi.io.abbisdk.WorkerThread;
import abbi.io.abbisdk.ViewNavigator;
import abbi.io.abbisdk.ViewUtils;

import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.webkit.ValueCallback;
import android.webkit.WebMessage;
import android.webkit.WebMessagePort;
import android.webkit.WebSettings;
import android.webkit.WebView;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class WebBridge {

    /**
     * Single shared instance; all state below belongs to whichever WebView was attached last.
     */
    private static final WebBridge instance = new WebBridge();
    /**
     * Set from every poll result; it gates element lookups and tracking so they only run once the
     * page reports the bridge loaded.
     */
    private boolean bridgeReady = false;
    /**
     * Set before the enableTimers round trip and corrected by its answer; cleared whenever scripts
     * are injected again, so the next positive poll enables timers again.
     */
    private boolean timersEnabled = false;
    private WMJsBridgeInterface bridge;
    private WorkerThread worker;
    /**
     * The current poll runnable. A poll reschedules itself only while it is still this field's
     * value, so replacing or nulling the field ends an older loop.
     */
    private Runnable pollTask;

    /**
     * Receives one answer per lookup: onFound with the element bound into an ElementInfo2, or
     * onNotFound.
     */
    public interface ElementCallback {
        void onFound(ElementInfo2 elementInfo);

        void onNotFound();
    }

    /**
     * Native end of the message channel on API 23+; it is closed and replaced each time the bridge
     * is detected as newly loaded.
     */
    private WebMessagePort messagePort;

    public static WebBridge getInstance() {
        return instance;
    }

    /**
     * Attaching the same view again does nothing. A new view gets a fresh bridge interface, both
     * flags cleared and a new setup and poll cycle. A null view is ignored.
     */
    public void attachWebView(WebView webView) {
        if (webView != null) {
            if (webViewRef != null) {
                if (webView == webViewRef.get()) {
                    return;
                }
            }
            webViewRef = new WeakReference<>(webView);
            bridge = new WMJsBridgeInterface(getWebView());
            bridgeReady = false;
            timersEnabled = false;
            setupWebView();
        }
    }


    /**
     * Reports false for an empty or null result (for example when no WebView is attached).
     * Otherwise the JavaScript result is parsed as a boolean, so anything but "true" (ignoring
     * case) counts as not loaded.
     */
    private void checkBridgeLoaded(final ValueCallback<Boolean> callback) {
        evaluateScript("isBridgeLoaded", null, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String result) {
                boolean loaded = false;
                if (!TextUtils.isEmpty(result)) {
                    loaded = Boolean.parseBoolean(result);
                }
                if (callback != null) {
                    callback.onReceiveValue(loaded);
                }
            }
        });
    }

    /**
     * Setting the flag first keeps repeated polls from sending the call again while the answer is
     * pending. A null result throws inside the callback and lands in the catch, which clears the
     * flag.
     */
    private void enableTimers() {
        if (!timersEnabled) {
            timersEnabled = true;
            evaluateScript("enableTimers", true, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String result) {
                    try {
                        timersEnabled = result.equals("true");
                    } catch (Exception e) {
                        WalkMeLog.error(e.toString());
                        timersEnabled = false;
                    }
                }
            });
        }
    }

    /**
     * Sends the flag as the argument of captureClicks; the result is only logged.
     */
    public void setCaptureClicks(final boolean capture) {
        try {
            evaluateScript("captureClicks", capture, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String result) {
                    try {
                        WalkMeLog.debug("captureClicks set to " + capture);
                    } catch (Exception e) {
                        WalkMeLog.error(e.getMessage());
                    }

                }
            });
        } catch (Exception e) {
            WalkMeLog.error(e.toString());
        }
    }


    /**
     * JavaScript is asked to track a key only when its first listener is added; later listeners
     * for the same key just join the bridge's list. Does nothing before the bridge is ready, or
     * when the element or its key is null.
     */
    public void addElementListener(UiElement elementBounds, final WMJsBridgeInterface.ElementListener listener) {
        if (bridgeReady && bridge != null) {
            if (elementBounds == null) {
                return;
            }
            try {
                String key = elementBounds.getKey();
                if (key != null) {
                    if (bridge.getElementListenersCount(key) == 0) {
                        evaluateScript("trackElement", elementBounds.toJson(), null);
                    }
                    bridge.addElementListener(key, listener);
                }
            } catch (Exception e) {
                WalkMeLog.error(e.toString());
            }
        }
    }

    /**
     * Mirrors addElementListener: once the last listener for the key is gone, untrackElement is
     * sent with the key wrapped as {"elemKey": key}.
     */
    public void removeElementListener(String elementKey, final WMJsBridgeInterface.ElementListener listener) {
        if (bridgeReady && bridge != null) {
            try {
                bridge.removeElementListener(elementKey, listener);
                if (elementKey != null && bridge.getElementListenersCount(elementKey) == 0) {
                    JSONObject jsonRequest = new JSONObject();
                    jsonRequest.put("elemKey", elementKey);
                    evaluateScript("untrackElement", jsonRequest, null);
                }
            } catch (Exception e) {
                WalkMeLog.error(e.toString());
            }
        }
    }


    /**
     * Click and screen listeners go straight to the bridge interface with no readiness check; they
     * are dropped while no WebView has been attached, because bridge is still null then.
     */
    public void addClickListener(final WMJsBridgeInterface.ClickListener listener) {
        if (bridge != null) {
            bridge.addClickListener(listener);
        }
    }

    public void removeClickListener(WMJsBridgeInterface.ClickListener listener) {
        if (bridge != null) {
            bridge.removeClickListener(listener);
        }
    }

    public void addScreenListener(WMJsBridgeInterface.ScreenListener listener) {
        if (bridge != null) {
            bridge.addScreenListener(listener);
        }
    }

    public void removeScreenListener(WMJsBridgeInterface.ScreenListener listener) {
        if (bridge != null) {
            bridge.removeScreenListener(listener);
        }
    }


    /**
     * Touch coordinates arrive in pixels and are converted with pxToDp before being sent as x and
     * y. An empty result or the literal "null" means nothing is at that point. A found element is
     * wrapped into a new ElementInfo2 with empty ElementInfo data.
     */
    public void describeElementAt(int x, int y, final ElementCallback callback) {
        if (!bridgeReady) {
            // The callback runs synchronously here, so callers must handle onNotFound arriving
            // before this method returns.
            callback.onNotFound();
            return;
        }
        try {
            JSONObject jsonRequest = new JSONObject();
            x = ViewUtils2.pxToDp(x);
            y = ViewUtils2.pxToDp(y);
            jsonRequest.put("x", x);
            jsonRequest.put("y", y);
            evaluateScript("elementDescriptionForTouch", jsonRequest, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String result) {
                    if (!TextUtils.isEmpty(result) && !result.equals("null")) {
                        // The UiElement is built from the JSON text together with the WebView's
                        // location, which is read when the answer arrives, not when the request is
                        // sent.
                        UiElement elementBounds = new UiElement(result, ViewUtils.getViewLocation(webViewRef));
                        ElementInfo2 elementInfo = new ElementInfo2();
                        elementInfo.setData(new ElementInfo());
                        elementInfo = bindElement(elementInfo, elementBounds);
                        callback.onFound(elementInfo);


                    } else {
                        callback.onNotFound();
                    }
                    WalkMeLog.debug("elementDescriptionForTouch: " + result);
                }
            });
        } catch (Exception e) {
            WalkMeLog.error(e.toString());
        }

    }

    /**
     * Asks for the parent of the element the page last captured. hasParent defaults to true when
     * the JSON lacks it. onDone ends the walk when the bridge is not ready or the result is empty
     * or "null". A parse failure is only logged, so neither callback fires.
     */
    public void describeParentElement(final ViewNavigator.SearchCallback callback) {
        if (!bridgeReady) {
            callback.onDone();
            return;
        }
        try {
            evaluateScript("parentElementDescriptionForLastCapturedElement", null, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String result) {
                    try {
                        if (!TextUtils.isEmpty(result) && !result.equals("null")) {
                            UiElement elementBounds = new UiElement(result, ViewUtils.getViewLocation(webViewRef));
                            JSONObject jsonObject = new JSONObject(result);
                            boolean hasParent = jsonObject.optBoolean("hasParent", true);
                            callback.onMatch(elementBounds, hasParent);
                        } else {
                            callback.onDone();
                        }
                    } catch (Exception e) {
                        WalkMeLog.error(e.getMessage());
                    }
                    WalkMeLog.debug("elementDescriptionForTouch: " + result);
                }
            });
        } catch (Exception e) {
            WalkMeLog.error(e.toString());
        }

    }

    /**
     * Changes and returns the same ElementInfo2: web flags, if present, are applied to the new
     * UiElement, which is then stored in the info's data. Returns null if either argument is null.
     */
    private ElementInfo2 bindElement(ElementInfo2 elementInfo, UiElement elementBounds) {
        if (elementInfo == null || elementBounds == null) {
            return null;
        }
        if (elementInfo.getFlags() != null && elementInfo.getFlags().getWeb() != null) {
            elementBounds.applyOptions(elementInfo.getFlags().getWeb());
        }
        if (elementInfo.getData() != null) {
            elementInfo.getData().setUiElement(elementBounds);
        }
        return elementInfo;
    }

    /**
     * The request carries the stored description when there is one, the key as a decimal string,
     * and scrollAllowed. For example, key 42 with scrolling allowed goes out as
     * {"elemKey":"42","scrollAllowed":true} plus elemDesc. A JSON build error is logged and the
     * partly filled request is still sent.
     */
    public void findElementByKey(final long elementViewKey, final ElementInfo2 elementInfo, boolean scrollAllowed, final ElementCallback callback) {
        if (!bridgeReady) {
            callback.onNotFound();
            return;
        }
        JSONObject jsonRequest = new JSONObject();
        try {
            if (elementInfo.getData() != null && elementInfo.getData().getUiElement() != null) {
                jsonRequest.put("elemDesc", elementInfo.getData().getUiElement().getDesc());
            }
            jsonRequest.put("elemKey", Long.toString(elementViewKey));
            jsonRequest.put("scrollAllowed", scrollAllowed);

        } catch (Exception e) {
            WalkMeLog.error(e.toString());
        }
        evaluateScript("findElement", jsonRequest, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String result) {
                try {
                    if (!TextUtils.isEmpty(result) && !result.equals("null")) {
                        UiElement elementBounds = new UiElement(result, ViewUtils.getViewLocation(webViewRef));
                        ElementInfo2 foundInfo = bindElement(elementInfo, elementBounds);
                        callback.onFound(foundInfo);
                        WalkMeLog.debug(WalkMeLog.LogCategory.FIND_ELEMENT, "found Element: " + result);
                    } else {
                        callback.onNotFound();
                    }
                } catch (Exception e) {
                    WalkMeLog.error(WalkMeLog.LogCategory.FIND_ELEMENT, e.toString());
                }
            }
        });
    }

    /**
     * Sends the same findElement call, flagged with usedForSegmentation. The callback is called
     * only when an element is found, and not at all while the bridge is not ready.
     */
    public void findElementForSegmentation(final String elementKey, final ElementInfo2 elementInfo, final ElementCallback callback) {
        if (!bridgeReady) {
            return;
        }
        try {
            JSONObject jsonRequest = new JSONObject();
            if (elementInfo.getData() != null && elementInfo.getData().getUiElement() != null) {
                jsonRequest.put("elemDesc", elementInfo.getData().getUiElement().getDesc());
            }
            jsonRequest.put("elemKey", elementKey);
            jsonRequest.put("usedForSegmentation", true);
            evaluateScript("findElement", jsonRequest, new ValueCallback<String>() {
                @Override
                public void onReceiveValue(String result) {
                    if (!TextUtils.isEmpty(result) && !result.equals("null")) {
                        UiElement elementBounds = new UiElement(result, ViewUtils.getViewLocation(webViewRef));
                        ElementInfo2 foundInfo = bindElement(elementInfo, elementBounds);
                        callback.onFound(foundInfo);
                        WalkMeLog.debug("found Element: " + result);
                    }
                }
            });
        } catch (Exception e) {
            WalkMeLog.error(e.toString());
        }
    }


    /**
     * On API 23+ a message channel is created. Port 0 stays native and hands each JSON message to
     * the bridge on the worker's handler, or on a handler for the current thread's looper. Port 1
     * is posted to the page under the name "_WM". Below API 23 the bridge object is exposed as a
     * JavaScript interface instead.
     */
    private void setupMessagePort() {

        try {


            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                if (messagePort != null) {
                    // Any previous channel is closed first so only one native port receives
                    // messages.
                    messagePort.close();
                    messagePort = null;
                }

                if (webViewRef == null || webViewRef.get() == null)
                    return;

                WebMessagePort[] messagePorts = webViewRef.get().createWebMessageChannel();
                messagePort = messagePorts[0];
                Handler handler = worker != null && worker.getHandler() != null ? worker.getHandler() : new Handler();

                messagePort.setWebMessageCallback(new WebMessagePort.WebMessageCallback() {
                    @Override
                    public void onMessage(WebMessagePort port, WebMessage message) {
                        // Messages without string data are ignored; malformed JSON is logged and
                        // dropped.
                        if (message.getData() != null) {
                            try {
                                JSONObject json = new JSONObject(message.getData());
                                if (bridge != null) {
                                    bridge.handleMessage(json);
                                }
                            } catch (Exception e) {
                                WalkMeLog.error(e.toString());
                            }
                        }
                    }
                }, handler);
                // here we transfer port2 to JS
                if (webViewRef != null && webViewRef.get() != null)
                    webViewRef.get().postWebMessage(
                            new WebMessage("_WM", new WebMessagePort[]{messagePorts[1]}), Uri.EMPTY);
            } else {
                if (webViewRef != null && webViewRef.get() != null)
                    webViewRef.get().addJavascriptInterface(bridge, "WMJsBridgeInterface");
            }
        }catch (Exception e){
            WalkMeLog.error(e.toString());
        }
    }

    /**
     * Loads four scripts by key using the application context, or the current activity when ABBI
     * has no application. It then evaluates them on the WebView's UI thread. utilsLib and webLib
     * are required and run first, in that order; the other two run only if present. Empty or
     * "null" content counts as absent.
     */
    private void injectScripts() {
        try {


            if (webViewRef == null || webViewRef.get() == null)
                return;

            final Application app = ABBI.getApp();
            Context appContext;
            if (app != null) {
                appContext = app.getApplicationContext();
            } else {
                appContext = SdkController.getInstance().getCurrentActivity();
            }

            if (appContext == null) {
                return;
            }

            // Contents are read before posting, so the posted runnable only touches the WebView.
            final String utilsLib = ContentStore.getContent(appContext, "wmm_js_utils_lib");
            final String appPlugin = ContentStore.getContent(appContext, "wm_js_app_plugin");
            final String webLib = ContentStore.getContent(appContext, "wm_js_walkme_web");
            final String nativeBridgeAndroid = ContentStore.getContent(appContext, "wm_js_native_bridge_android");

            webViewRef.get().post(new Runnable() {
                @Override
                public void run() {


                    try {

                        if (TextUtils.isEmpty(webLib) || webLib.equals("null")
                                || TextUtils.isEmpty(utilsLib) || utilsLib.equals("null")) {
                            return;
                        }

                        // The view may be collected between posting and running, so the reference
                        // is checked again.
                        if (webViewRef ==null || webViewRef.get() == null)
                            return;

                        ViewUtils2.evaluateScript(webViewRef.get(), utilsLib);
                        ViewUtils2.evaluateScript(webViewRef.get(), webLib);

                        if (!TextUtils.isEmpty(appPlugin) && !appPlugin.equals("null") && webViewRef.get() != null) {
                            ViewUtils2.evaluateScript(webViewRef.get(), appPlugin);
                        }

                        if (!TextUtils.isEmpty(nativeBridgeAndroid) && !nativeBridgeAndroid.equals("null") && webViewRef.get() != null) {
                            ViewUtils2.evaluateScript(webViewRef.get(), nativeBridgeAndroid);
                        }
                    } catch (Exception e) {
                        WalkMeLog.error("failed to handle with function run " + e.getMessage());
                    }
                }
            });

        } catch (Exception e) {
            WalkMeLog.error("failed to inject all scripts " + e.getMessage());
        }
    }

    /**
     * Tells the page to shut the bridge down, then, on the answer, drops the WebView reference and
     * notifies the bridge interface. With no WebView the callback runs at once with null.
     */
    private void killBridge() {
        evaluateScript("killBridge", null, new ValueCallback<String>() {
            @Override
            public void onReceiveValue(String result) {

                WalkMeLog.debug("killBridge: " + result);
                webViewRef = null;
                if (bridge != null) {
                    bridge.onBridgeUnloaded();
                }

            }
        });
    }

    /**
     * Settings are changed on the main thread, so this posts there. Polling starts only if the
     * view still exists when the runnable runs.
     */
    private void setupWebView() {


        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    if (webViewRef != null && webViewRef.get() != null) {
                        WebSettings settings = getWebView().getSettings();
                        settings.setJavaScriptEnabled(true);
                        settings.setDomStorageEnabled(true);
                        settings.setBuiltInZoomControls(false);
                        settings.setAllowFileAccess(true);

                        settings.setAppCacheEnabled(true);
                        startPolling();


                    }
                }catch (Exception e){
                    WalkMeLog.error("failed to setupWebView " + e.getMessage());
                }

            }
        });
    }


    /**
     * Calls action(params) on the main looper, wrapped in a JavaScript try/catch so a page error
     * produces an empty result rather than a native exception. For example, "trackElement" with a
     * JSON object becomes try{ trackElement({...}); }catch(e){}. A missing view or a native
     * failure delivers null to the callback, which callers treat as not found.
     */
    private void evaluateScript(final String action, final Object params, final ValueCallback<String> callback) {
        if (webViewRef == null || webViewRef.get() == null) {
            if (callback != null) {
                callback.onReceiveValue(null);
            }
            return;
        }
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {

                try {
                    if (!(webViewRef != null && getWebView() != null)) {
                        if (callback != null)
                            callback.onReceiveValue(null);
                        return;
                    }

                    // Below KitKat only the bare action name is loaded as a javascript: URL;
                    // params are not sent and the callback is not called on that path.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        // A null params gives an empty argument list, as in isBridgeLoaded() for
                        // checkBridgeLoaded.
                        String jsExec = String.format("try{ %s(%s); }catch(e){}", action, params != null ? params.toString() : "");
                        getWebView().evaluateJavascript(jsExec, new ValueCallback<String>() {
                            @Override
                            public void onReceiveValue(String value) {
                                WalkMeLog.debug(action + " = " + value);
                                if (callback != null)
                                    callback.onReceiveValue(value);
                            }
                        });
                    } else {
                        getWebView().loadUrl("javascript:" + action);
                    }
                } catch (Exception e) {
                    WalkMeLog.error(e.toString());
                    if (callback != null)
                        callback.onReceiveValue(null);
                }

            }
        });

    }

    /**
     * Reuses the worker thread if one exists and installs a new poll task. Replacing pollTask ends
     * any earlier loop, because that loop's self check then fails and it stops rescheduling.
     */
    private void startPolling() {


        if (worker == null) {
            worker = new WorkerThread("WMJsBridge");
        }

        pollTask = new Runnable() {
            @Override
            public void run() {

                // self is kept so the callback can compare this runnable with pollTask and
                // reschedule the same object.
                final Runnable self = this;

                checkBridgeLoaded(new ValueCallback<Boolean>() {
                    @Override
                    public void onReceiveValue(Boolean result) {


                        // When the bridge is not loaded, the scripts are injected again and timers
                        // are marked off, so they are enabled again once the bridge answers.
                        if (!result) {

                            // not loaded - inject the scripts again
                            injectScripts();
                            timersEnabled = false;

                        } else {

                            // Only the change from not ready to ready broadcasts the loaded event
                            // and builds the message channel; later positive polls skip both.
                            if (!bridgeReady) {

                                EventBroadcaster.getInstance().dispatch("walkme.sdk.BUS_KEY_JS_BRIDGE_LOADED", null);
                                setupMessagePort();
                            }
                        }

                        // Readiness follows every poll, so a page reload that loses the scripts
                        // turns lookups off until injection succeeds again.
                        bridgeReady = result;


                        // Polling continues every 1000 ms while the view is attached. Once the
                        // view is gone or detached, the worker is stopped and the bridge is
                        // killed.
                        if (webViewRef != null && getWebView() != null && ViewUtils.isViewAttached(getWebView())) {
                            // Timers and logging are sent on the first ready poll after
                            // timersEnabled was cleared.
                            if (!timersEnabled && result) {
                                enableTimers();
                                evaluateScript("enableLogging", WalkMeLog.isEnabled(), null);
                            }
                            if (worker != null && pollTask == self) {
                                worker.postDelayed(self, 1000);
                            }
                        } else {
                            stopWorker();
                            killBridge();
                        }


                    }
                });
            }
        };

        if (worker != null) {
            worker.post(pollTask);
        }


    }

    /**
     * Quits the thread and clears both fields, so a later startPolling creates a new worker.
     */
    private void stopWorker() {
        if (worker != null) {
            worker.quitThread();
        }
        worker = null;
        pollTask = null;
    }

    /**
     * Weak so this singleton does not keep the WebView reachable; every use checks get() again,
     * because the view may be collected between calls.
     */
    private WeakReference<WebView> webViewRef;

    /**
     * Returns null when nothing is attached or the view has been collected.
     */
    WebView getWebView() {
        if (webViewRef == null) {
            return null;
        }
        return webViewRef.get();
    }

    /**
     * Drops the view, the bridge and both flags, closes the message port on API 23+, and stops
     * polling. attachWebView must be called again before any lookup works.
     */
    public void reset() {
        webViewRef = null;
        bridge = null;
        bridgeReady = false;
        timersEnabled = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (messagePort != null) {
                messagePort.close();
                messagePort = null;
            }
        }

        stopWorker();

    }
}
