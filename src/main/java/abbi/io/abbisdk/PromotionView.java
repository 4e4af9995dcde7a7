/*
 * Builds a full-window overlay that shows one promotion step's web content in a WebView supplied
 * by WebViewManager. The constructor sizes the layout, applies the style background, creates the
 * WebView, loads the step's URL and registers for the promotion-destroyed broadcast. If a loaded
 * page's URL matches the element's redirect-dismiss pattern, the view reports the element's CTA as
 * submitted and broadcasts a dismiss request, once only. When a destroyed broadcast carries this
 * step's promotion id, the WebView is detached and dropped. Any exception during construction is
 * logged and leaves a partly built view.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;

import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

public class PromotionView extends RelativeLayout implements EventBroadcaster.EventListener {
    public WebView webView;
    public PromotionStep promotion;
    public ElementData element;
    /**
     * The listener is held weakly, so this view does not keep it alive; each callback checks that
     * it has not been cleared.
     */
    public WeakReference<PromotionCallbacks.Listener> listener;


    /**
     * Becomes true after the redirect-dismiss match fires, and every later onPageFinished call
     * then returns early.
     */
    public boolean dismissed;

    public PromotionView(Context context, final PromotionStep promotion, WidgetStyle style, ElementData element, PromotionCallbacks.Listener listener) {
        super(context);
        try {

            this.promotion = promotion;
            dismissed = false;
            this.element = element;
            this.listener = new WeakReference<PromotionCallbacks.Listener>(listener);

            LayoutParams relparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            Point size = ViewUtils2.getWindowSize();
            relparams.width = size.x;
            relparams.height = size.y;
            relparams.addRule(CENTER_IN_PARENT, LayoutParams.FILL_PARENT);
            this.setLayoutParams(relparams);
            PromotionViewFactory2.applyBackground(this, (LayoutParams) this.getLayoutParams(), style);
            this.setClickable(true);

            // This must run before loadUrl, because loadUrl does nothing while webView is null.
            loadWebView(context);

            loadUrl();

            EventBroadcaster.getInstance().register(this, "walkme.sdk.PROMOTION_DESTROYED");
        } catch (Exception e) {
            WalkMeLog.error("Failed to create promotion");
        }
    }

    /**
     * Uses the given element's URI when there is one. Otherwise it returns the URI of the first
     * widget of type "url" in the canvas containers, in the canvas map's iteration order, and null
     * if there is none.
     */
    private String getUrl() {
        if (element != null) {
             return element.getUri();
        } else {
            for (WidgetContainer element : promotion.getCanvas().values()) {
                if (element.getWidgets() != null) {
                    for (ElementData ed : element.getWidgets()) {
                        if (ed.getType().equals("url")) {
                            return ed.getUri();
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Detaches the WebView through the manager and clears the reference, so a later loadWebView
     * call can create a new one.
     */
    public final void releaseWebView() {
        if (webView != null) {
            WebViewManager.getInstance().removeFromParent(webView);
        }
        webView = null;
    }

    public final void loadWebView(Context context) {
        String loadUrl = getUrl();
        // Only creates a WebView when none exists and a URL was found, so calling this again does
        // nothing.
        if (webView == null && loadUrl != null) {
            webView = WebViewManager.getInstance().getWebView(loadUrl, context);

            WebViewClient webViewClient = new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    if (dismissed) {
                        return;
                    }
                    WalkMeLog.debug("did finish loading url " + url);
                    if (element != null) {
                        String redirectDismissRegex = element.getRedirectDismissRegex();
                        // String.matches needs the whole URL to match the pattern, not just part
                        // of it.
                        if (redirectDismissRegex != null && url.matches(redirectDismissRegex)) {
                            String promotionId = promotion.getPromotionId();
                            // Report the element's CTA as submitted
                            if (listener != null && listener.get() != null) {
                                listener.get().onSubmitted(element.getCtaId(), "abbi://ok", promotionId);
                            }
                            // Ask for the promotion to be dismissed
                            EventBroadcaster.getInstance().dispatch("walkme.sdk.PROMOTION_CALL_DISMISS", null);
                            dismissed = true;
                        }
                    }
                }
            };
            WebSettings settings = webView.getSettings();
            settings.setJavaScriptEnabled(true);
            settings.setDomStorageEnabled(true);
            webView.setWebViewClient(webViewClient);
            webView.setWebChromeClient(new VideoChromeClient());
            LayoutParams relparams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            webView.setLayoutParams(relparams);

            addView(webView);
        }

    }

    @Override
    public void onBroadcastEvent(String event, Bundle msgData) {
        if ("walkme.sdk.PROMOTION_DESTROYED".equals(event) && msgData != null) {
            final String promotionId = msgData.getString("promotion_id");
            // Views of other promotions ignore the broadcast and keep their WebView.
            if (promotion.getPromotionId().equals(promotionId)) {
                releaseWebView();
            }
        }
    }


    public final void loadUrl() {
        String loadUrl = getUrl();
        if (loadUrl != null) {
            if (!loadUrl.contains("http")) {
                loadUrl = "http://" + loadUrl;
            }
            // Skips loading when the WebView's original URL already equals the target, for example
            // when the manager returned a WebView that already shows it.
            if (webView != null && !loadUrl.equals(webView.getOriginalUrl())) {
                webView.loadUrl(loadUrl);
            }
        }

    }
}
