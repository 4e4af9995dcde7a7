/*
 * Receives messages from page JavaScript in a WebView and passes them on to registered listeners.
 * Methods marked @JavascriptInterface can be called from the page, and handleMessage also
 * dispatches a JSON message to a public method by name through reflection. Element events are
 * routed by the key of a UiElement parsed from the payload, so only listeners registered under
 * that key receive them. Click and screen events go to every listener of their kind. Most event
 * handlers catch and log their own exceptions, so a bad payload is dropped rather than thrown back
 * to the caller.
 */
package abbi.io.abbisdk.jsbridge;

import abbi.io.abbisdk.ABBI;
import abbi.io.abbisdk.SdkController;
import abbi.io.abbisdk.AppConfig;
import abbi.io.abbisdk.UiElement;
import abbi.io.abbisdk.ElementGetter;
import abbi.io.abbisdk.WalkMeLog;
import abbi.io.abbisdk.ViewUtils;

import android.text.TextUtils;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class WMJsBridgeInterface {
    private final String TAG = "WMJsBridgeInterface";

    private final ArrayList<ClickListener> mClickListeners;
    /**
     * Maps an element key to its listeners. A key is removed once its list empties, so any key
     * present has at least one listener. Unlike the click and screen lists, a list here can hold
     * the same listener twice, and that listener is then called twice per event.
     */
    private final HashMap<String, ArrayList<ElementListener>> mElementListeners;
    private final ArrayList<ScreenListener> mScreenListeners;
    /**
     * Held weakly so the bridge does not keep the WebView alive. It is passed to
     * ViewUtils.getViewLocation when each UiElement is built from a payload.
     */
    private final WeakReference<WebView> mWebView;

    public WMJsBridgeInterface(WebView webView) {
        mElementListeners = new HashMap<>();
        mScreenListeners = new ArrayList<>();
        mClickListeners = new ArrayList<>();
        mWebView = new WeakReference<>(webView);
    }

    public void addClickListener(ClickListener clickListener) {
        if (clickListener == null)
            return;
        // Duplicates are rejected by equals, so adding the same listener twice still gives one
        // callback per click.
        if (!mClickListeners.contains(clickListener))
            mClickListeners.add(clickListener);
    }

    public void addElementListener(String listenerKey, ElementListener listener) {
        if (listenerKey == null || listener == null)
            return;
        // No duplicate check here: a listener registered twice under one key gets each element
        // event twice, and removing it takes two calls to removeElementListener.
        if (mElementListeners.get(listenerKey) != null)
            mElementListeners.get(listenerKey).add(listener);
        else {
            ArrayList<ElementListener> arr = new ArrayList<>();
            arr.add(listener);
            mElementListeners.put(listenerKey, arr);
        }
    }

    public void addScreenListener(ScreenListener screenListener) {
        if (screenListener == null)
            return;
        if (!mScreenListeners.contains(screenListener))
            mScreenListeners.add(screenListener);
    }

    /**
     * Returns 0 both for an unknown key and after the last listener under a key is removed,
     * because removeElementListener drops empty lists.
     */
    public int getElementListenersCount(String bridgeId) {
        ArrayList<ElementListener> arr = mElementListeners.get(bridgeId);
        return arr != null ? arr.size() : 0;
    }

    // Invokes the public method named by "handler", passing "data" when present.
    public void handleMessage(JSONObject json) {
        // For {"handler":"onScreenChange","data":"x"} this calls onScreenChange("x"), and for
        // {"handler":"onBridgeUnloaded"} it calls the no-argument onBridgeUnloaded. Only public
        // methods are found. A missing name or a signature mismatch throws inside the try, and the
        // error is logged and dropped.
        try {
            String strHandler = json.optString("handler");
            // The fallback is null rather than "" when data is absent, and that is what selects
            // the no-argument branch below.
            String strData = json.optString("data", null);
            if (TextUtils.isEmpty(strHandler))
                return;

            if (strData != null) {
                Method m = this.getClass().getMethod(strHandler, String.class);
                if (m != null)
                    m.invoke(this, strData);

            } else {
                Method m = this.getClass().getMethod(strHandler);
                if (m != null)
                    m.invoke(this);
            }
        } catch (Exception e) {
            WalkMeLog.error(e.toString());
        }
    }

    @JavascriptInterface
    public void onAppDataLoaded(String strData) {
        try {
            // Without app configuration there are no getters to match against, so the payload is
            // ignored.
            AppConfig appConfig = SdkController.getInstance().getAppData();
            if (appConfig == null)
                return;
            // Each payload key is compared with every getter's argument, ignoring case, so the key
            // "Email" matches the argument "email". The key is stored in its original case, and if
            // several getters match, the attribute is set once for each.
            ArrayList<ElementGetter> getters = appConfig.getAttributes();
            JSONObject props = new JSONObject(strData);
            Iterator<String> keyIt = props.keys();
            while (keyIt.hasNext()) {
                String key = keyIt.next();
                for (ElementGetter g : getters) {
                    if (g.extractGetterArgument() != null && g.extractGetterArgument().toLowerCase().equals(key.toLowerCase())) {
                        // The matching getter's public flag decides which attribute store receives
                        // the value. The value is always passed as a string through optString.
                        if (g.isAppPublic())
                            ABBI.setUserAttribute(key, props.optString(key));
                        else
                            ABBI.setPrivateUserAttribute(key, props.optString(key));
                    }
                }
            }
        } catch (Exception e) {
            // Any failure, such as strData not being a JSON object, stops the remaining keys, but
            // attributes already set stay set.
            WalkMeLog.error("WMJsBridgeInterface", "FAILED onAppDataLoaded: " + strData);
        }
    }

    public void onBridgeUnloaded() {
        try {
            for (WMJsBridgeInterface.ScreenListener listener : this.mScreenListeners)
                listener.onBridgeUnloaded();
        } catch (Exception e) {
            WalkMeLog.error(TAG, e.toString());
        }
    }

    @JavascriptInterface
    public void onElementClicked(String strData) {
        try {
            if (this.mClickListeners != null) {
                // One UiElement is built per click and the same instance is passed to every click
                // listener.
                UiElement bounds = new UiElement(strData, ViewUtils.getViewLocation(this.mWebView));
                for (WMJsBridgeInterface.ClickListener listener : this.mClickListeners)
                    listener.onElementClicked(bounds);
            }
        } catch (Exception e) {
            WalkMeLog.error("WMJsBridgeInterface", "onElementClicked: " + strData);
        }
    }

    @JavascriptInterface
    public void onScreenChange(String strData) {
        try {
            for (WMJsBridgeInterface.ScreenListener listener : this.mScreenListeners)
                listener.onScreenChange(strData);
        } catch (Exception e) {
            WalkMeLog.error(TAG, e.toString());
        }
    }

    @JavascriptInterface
    public void onScreenElementClicked(String strData) {
        // This handler has no try/catch, so an exception thrown by a listener reaches the
        // JavaScript caller.
        if (strData == null)
            return;

        for (WMJsBridgeInterface.ScreenListener listener : this.mScreenListeners)
            listener.onScreenElementClicked(strData);
    }

    @JavascriptInterface
    public void onScreenElementsChangedVisibility(String visibilityMapStr) {
        try {
            JSONObject visibilityMap = new JSONObject(visibilityMapStr);
            ElementVisibility visibility;
            HashMap<String, ElementVisibility> visibilityHashMap = new HashMap<>();
            Iterator<String> keysIterator = visibilityMap.keys();
            while (keysIterator.hasNext()) {
                String key = keysIterator.next();
                // optInt returns 0 for a missing or non-numeric value, which maps to INVISIBLE.
                // For example, {"a":1,"b":0,"c":-1,"d":7} gives VISIBLE, INVISIBLE, GONE, GONE.
                int visInt = visibilityMap.optInt(key);
                switch (visInt) {
                    case 0:
                        visibility = WMJsBridgeInterface.ElementVisibility.INVISIBLE;
                        break;
                    case 1:
                        visibility = WMJsBridgeInterface.ElementVisibility.VISIBLE;
                        break;
                    default:
                        visibility = WMJsBridgeInterface.ElementVisibility.GONE;
                }
                visibilityHashMap.put(key, visibility);
            }
            // Listeners receive the whole map in a single call, after every key has been
            // converted.
            for (WMJsBridgeInterface.ScreenListener listener : mScreenListeners)
                listener.onScreenElementsChangedVisibility(visibilityHashMap);
        } catch (Exception e) {
            WalkMeLog.error(this.TAG, e.toString());
        }
    }

    @JavascriptInterface
    public void onTrackElementChangedFrame(String strData) {
        try {
            // The parsed element's key selects the listener list, so a key passed to
            // addElementListener must equal UiElement.getKey for these events to arrive. Elements
            // with no registered key are ignored silently.
            UiElement bounds = new UiElement(strData, ViewUtils.getViewLocation(this.mWebView));
            ArrayList<ElementListener> arr = this.mElementListeners.get(bounds.getKey());
            if (arr != null) {
                for (ElementListener listener : arr)
                    listener.onTrackElementChangedFrame(bounds);
            }
        } catch (Exception e) {
            WalkMeLog.error("WMJsBridgeInterface", "FAILED onTrackElementChangedFrame: " + strData);
        }
    }

    @JavascriptInterface
    public void onTrackElementChangedVisibility(String strData) {
        try {
            UiElement bounds = new UiElement(strData, ViewUtils.getViewLocation(this.mWebView));
            ArrayList<ElementListener> arr = this.mElementListeners.get(bounds.getKey());
            if (arr != null && arr.size() > 0) {
                for (ElementListener listener : arr)
                    listener.onTrackElementChangedVisibility(bounds);
            }
        } catch (Exception e) {
            WalkMeLog.error("WMJsBridgeInterface", "onTrackElementChangedVisibility: " + strData);
        }
    }

    @JavascriptInterface
    public void onTrackElementClicked(String strData) {
        try {
            UiElement bounds = new UiElement(strData, ViewUtils.getViewLocation(this.mWebView));
            ArrayList<ElementListener> arr = this.mElementListeners.get(bounds.getKey());
            if (arr != null) {
                for (ElementListener listener : arr)
                    listener.onTrackElementClicked(bounds);
            }
        } catch (Exception e) {
            WalkMeLog.error(TAG, e.toString());
        }
    }

    @JavascriptInterface
    public void onTrackElementEditorAction(String strData) {
        try {
            UiElement bounds = new UiElement(strData, ViewUtils.getViewLocation(this.mWebView));
            ArrayList<ElementListener> arr = this.mElementListeners.get(bounds.getKey());
            if (arr != null && arr.size() > 0) {
                for (ElementListener listener : arr)
                    listener.onTrackElementEditorAction(bounds);
            }
        } catch (Exception e) {
            WalkMeLog.error(TAG, e.toString());
        }
    }

    @JavascriptInterface
    public void onTrackElementFocusOut(String strData) {
        try {
            UiElement bounds = new UiElement(strData, ViewUtils.getViewLocation(this.mWebView));
            ArrayList<ElementListener> arr = this.mElementListeners.get(bounds.getKey());
            if (arr != null && arr.size() > 0) {
                for (ElementListener listener : arr) {
                    listener.onTrackElementFocusOut(bounds);
                }
            }
        } catch (Exception e) {
            WalkMeLog.error("WMJsBridgeInterface", "onTrackElementFocusOut: " + strData);
        }
    }

    /**
     * Removal uses equals, the same test addClickListener uses to reject duplicates.
     */
    public void removeClickListener(ClickListener listener) {
        if (listener != null)
            this.mClickListeners.remove(listener);
    }

    public void removeElementListener(String bridgeId, ElementListener listener) {
        // A null listener, or one that is not in the list, leaves the list unchanged. If a
        // listener was added twice, only its first occurrence is removed.
        if (bridgeId != null && this.mElementListeners.get(bridgeId) != null) {
            this.mElementListeners.get(bridgeId).remove(listener);
            // Dropping the empty list keeps getElementListenersCount at 0 and stops the map from
            // keeping keys that have no listeners.
            if (this.mElementListeners.get(bridgeId).size() == 0) {
                this.mElementListeners.remove(bridgeId);
            }
        }
    }

    public void removeScreenListener(ScreenListener screenListener) {
        if (screenListener != null) {
            mScreenListeners.remove(screenListener);
        }
    }

    /**
     * onScreenElementsChangedVisibility produces these from the page's integer codes: 1 gives
     * VISIBLE, 0 gives INVISIBLE and any other value gives GONE.
     */
    public enum ElementVisibility {
        VISIBLE(1),
        INVISIBLE(0),
        GONE(-1);

        private ElementVisibility(int code) {
        }
    }

    public interface ClickListener {
        void onElementClicked(UiElement elementBounds);
    }

    /**
     * Callbacks for one tracked element, delivered only to the listeners registered under that
     * element's key.
     */
    public interface ElementListener {
        void onTrackElementClicked(UiElement elementBounds);
        void onTrackElementFocusOut(UiElement elementBounds);
        void onTrackElementEditorAction(UiElement elementBounds);
        void onTrackElementChangedFrame(UiElement elementBounds);
        void onTrackElementChangedVisibility(UiElement elementBounds);
    }

    /**
     * Callbacks for screen-wide events, each one delivered to every registered screen listener.
     */
    public interface ScreenListener {
        void onBridgeUnloaded();

        void onScreenChange(String strData);

        void onScreenElementClicked(String frame);

        void onScreenElementsChangedVisibility(HashMap<String, ElementVisibility> visibilityHashMap);
    }
}
