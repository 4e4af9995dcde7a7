/*
 * Pools WebViews by string id in a lazily created singleton so one view can be reused across
 * screens. getWebView returns the cached view after detaching it from its parent, or creates and
 * caches a new one. destroyWebView removes one entry and tears its view down, and destroyAll does
 * this for every id on the main thread.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class WebViewManager {

    /**
     * Owns every pooled view until destroyWebView removes it; ids are compared by string equality.
     */
    public HashMap<String, WebView> webViews = new HashMap<>();

    public static WebViewManager instance;

    public WebViewManager() {
    }

    public static WebViewManager getInstance() {
        if (instance == null) {
            instance = new WebViewManager();
        }
        return instance;
    }

    public WebView getWebView(String id, Context context) {
        WebView webView = webViews.get(id);
        if (webView == null) {
            webView = new WebView(context);
            webViews.put(id, webView);
        } else {
            // The detach is posted to the main looper, so the returned view can still report its
            // old parent until that task runs.
            removeFromParent(webView);
        }
        return webView;
    }

    public void destroyAll() {
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    // copy the keys, destroyWebView removes entries from the map
                    Set<String> keys = new HashSet<>(webViews.keySet());
                    for (String id : keys) {
                        destroyWebView(id);
                    }
                } catch (Throwable t) {
                    WalkMeLog.error("failed to destroy webView " + t.getMessage());
                }
            }
        });

    }

    /**
     * Only a view that currently has a parent gets a posted detach; its parent is assumed to be a
     * ViewGroup.
     */
    public void removeFromParent(final WebView view) {
        if (view.getParent() != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Re-checked because the parent may have changed or been cleared between
                    // posting and running.
                    if (view.getParent() != null) {
                        ((ViewGroup) view.getParent()).removeView(view);
                    }
                }
            });

        }
    }

    public void destroyWebView(String id) {
        // The entry is removed before teardown, so a failing teardown still leaves the id out of
        // the pool and the next getWebView creates a fresh view.
        WebView webView = webViews.remove(id);
        if (webView != null) {
            try {
                removeFromParent(webView);
                // Loading a blank page and pausing stop the current content before the view is
                // destroyed.
                webView.loadUrl("about:blank");
                webView.onPause();
                webView.removeAllViews();
                webView.destroyDrawingCache();
                webView.destroy();
            } catch (Exception e) {
                WalkMeLog.error(e.getMessage());
            }
        }
    }

}
