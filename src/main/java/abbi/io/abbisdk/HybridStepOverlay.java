/*
 * Records the steps of a capture session for native and web content and hands them to the overlay
 * listener when done. Touches arrive through onTouchAt once onShow has registered with
 * CaptureViewsMapper. A native view is stored as a WalkthroughElement at once. A touch on a
 * WebView only arms the JS bridge, so the next clicked web element comes back through
 * onElementClicked and is stored by captureWebElement. Each stored step may get a screenshot in
 * screenshots, and showHighlightOverlay draws a spotlight over a captured target until it is
 * touched or onHide removes it.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.jsbridge.WMJsBridgeInterface;
import abbi.io.abbisdk.jsbridge.WebBridge;

import android.app.Activity;
import android.graphics.Point;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;

public class HybridStepOverlay extends CaptureOverlay implements CaptureViewsMapper.TouchCallback, View.OnTouchListener, WMJsBridgeInterface.ClickListener {
    
    /**
     * Steps in capture order. The list's size after each add becomes the screenshot key, so the
     * first step's screenshot is stored under "1".
     */
    public final ArrayList<WalkthroughElement> recordedSteps;
    public final HashMap<String, byte []> screenshots;
    public RelativeLayout overlayView;
    public SpotlightTarget highlight2;
    
    /**
     * The last WebView touched. onTouchAt clears it when a native view is touched, and
     * onElementClicked ignores clicks while it is null.
     */
    public WeakReference<WebView> webViewRef;
    /**
     * Container that overlayView is added to. It is set by showHighlightOverlay before
     * buildLayoutParams reads it.
     */
    public WeakReference<ViewGroup> parentRef;
    /**
     * Activity current at construction. captureViewElement and buildLayoutParams fall back to the
     * SDK's current activity once it is collected.
     */
    public WeakReference<Activity> activityRef;
    
    /**
     *
     * @param listener an overlay listener
     */
    public HybridStepOverlay(OverlayCallback listener) {
        super(listener);
        
        recordedSteps = new ArrayList<>();
        
        webViewRef = null;
        
        Activity activity = SdkController.getInstance().getCurrentActivity();
        activityRef = new WeakReference<>(activity);
        
        screenshots = new HashMap<>();

    }
    
    @Override
    public void onDone() {
        removeOverlays();
        if (listener != null) {
            listener.onDataCaptured(recordedSteps, screenshots);
        }
    }
    
    @Override
    public void onHighlightTapped(int i, int i2, View view) {
        // showHighlight true makes captureViewElement record the tapped view as a new step.
        captureViewElement(view,true);
    }
    
    public final void captureWebElement(final ElementInfo actionHandler, WebView webView, final boolean showHighlight) {
        if (actionHandler == null) {
            return;
        }
        try {
            
            final Activity currentActivity;
            // The WebView's own Activity context is preferred, so the step is tied to the activity
            // hosting the WebView.
            if (webView.getContext() instanceof  Activity && webView.getContext() != null) {
                currentActivity = (Activity) webView.getContext();
            }
            else {
                currentActivity = SdkController.getInstance().getCurrentActivity();
            }
            
            final UiElement uiElement = actionHandler.getUiElement();
            
            if (uiElement != null && currentActivity != null) {
                
                RectF frame = uiElement.getFrame();
                RectF rect = uiElement.getFrame();
                
                final WalkthroughElement stepData = new WalkthroughElement(webView, currentActivity, uiElement, uiElement.getAction(), uiElement.getLabel());
                recordedSteps.add(stepData);
                
                final AppConfig appConfig = SdkController.getInstance().getAppData();
                
                // Screenshots are skipped when the app config's mode is "off" and also when there
                // is no config.
                if (appConfig != null && !appConfig.getScreenshotMode().equals("off")) {
                
                    byte[] screenshot = ViewHelper.takeScreenshot(uiElement.getFrame());
                    screenshots.put(Integer.toString(recordedSteps.size()), screenshot);
                }
                
                if (showHighlight) {
                    showHighlightOverlay(webView, uiElement.getFrame());
                }
            }
            
            // The listener is told of the capture even when no UI element or activity was
            // available and nothing was recorded.
            if (listener != null) {
                listener.onViewCaptured(actionHandler, webView);
            }
        }
        catch (Exception ex) {
            WalkMeLog.error("Can't handle new hybrid step: " + ex.getMessage());
        }
    }
    
    @Override
    public void onElementClicked(UiElement uiElement) {
        // Web clicks count only while a touched WebView is still alive, and they are recorded
        // without a highlight.
        if (uiElement != null && webViewRef != null && webViewRef.get() != null)  {
            
            ElementInfo actionHandler = new ElementInfo();
    
            actionHandler.setUiElement(uiElement);
            
            if (activityRef.get() != null) {
                String activityName = activityRef.get().getClass().getCanonicalName();
                actionHandler.setActivityName(activityName);
            }

            actionHandler.setScreenId(AnalyticsManager.getInstance().getCurrentView());
            
            captureWebElement(actionHandler, webViewRef.get(), false);
        }
        // The bridge is disarmed after every click, so each further web capture needs a new touch
        // on the WebView to re-register it.
        unregisterJsBridge();
    }
    
    @Override
    public void onCaptureReady(View src, ElementInfo actionHandler, int x, int y, boolean isInWebView) {
        // WebViews take the web path with a highlight. Any other view is recorded and then
        // highlighted over its whole bounds, since no rect is passed.
        if (src instanceof WebView) {
            captureWebElement(actionHandler, (WebView) src, true);
        }
        else {
            WalkMeLog.warn("onMappedViewTouch() current activity returned null.");
            captureViewElement(src,true);
    
            showHighlightOverlay(src,null);
        }
    }
    
    public final void showHighlightOverlay(View target, RectF rectF) {
        // Web click capture is turned off while the highlight is up.
        unregisterJsBridge();
        Activity activity = SdkController.getInstance().getCurrentActivity();
        if (activity == null) {
            return;
        }
    
        int[] loc = new int[2];
        target.getLocationInWindow(loc);
    
        highlight2 = rectF == null ?
                new SpotlightTarget(activity, target) : new SpotlightTarget(activity,target,rectF);
        
        SpotlightDrawable drawable = new SpotlightDrawable(highlight2);

        overlayView = new RelativeLayout(activity);
        overlayView.setTag("WALKME_VIEW");
        // parentRef must be set before buildLayoutParams, which sizes the overlay from it.
        parentRef = new WeakReference<>(ViewUtils2.getFrontContentGroup());
        overlayView.setLayoutParams(buildLayoutParams());
        ViewUtils2.setViewBackground(overlayView, drawable);
        
        overlayView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean insideHighlight = false;
                // Touches inside the highlight remove the overlay, notify the listener, are
                // marked ignored and pass through to the app; other touches are swallowed.
                if (highlight2 != null && highlight2.getBounds().contains(event.getX(), event.getY())) {
                    removeAndNotify();
                    CaptureViewsMapper.getInstance().markIgnored(event);
                    insideHighlight = true;
                }
                return !insideHighlight;
            }
        });
    
        // If the front content group is gone, the overlay is built but never attached.
        if (parentRef.get() != null) {
            parentRef.get().addView(overlayView);
        }
    }
    
    public final void captureViewElement(final View src, final boolean showHighlight)  {
        
        Activity currentActivity;
        if (activityRef.get() != null) {
            currentActivity = activityRef.get();
        }
        else {
            currentActivity = SdkController.getInstance().getCurrentActivity();
        }
        if (currentActivity == null) {
            return;
        }
        
        try {
            
            // With showHighlight false nothing is recorded here and only the listener is notified.
            // onTouchAt relies on this after storing the step itself.
            if (showHighlight) {
                final WalkthroughElement stepData = new WalkthroughElement(src, currentActivity);
                recordedSteps.add(stepData);
        
                final AppConfig appConfig = SdkController.getInstance().getAppData();
        
                if (appConfig != null && !appConfig.getScreenshotMode().equals("off")) {
                    RectF viewFrame = ViewUtils2.getViewRectOnScreen(src);
                    byte[] screenshot = ViewHelper.takeScreenshot(viewFrame);
                    screenshots.put(Integer.toString(recordedSteps.size()), screenshot);
                }
            }
            
            if (listener != null) {
                listener.onViewCaptured(null, src);
            }
        }
        catch (Exception e) {
            WalkMeLog.error("handleCaptureElement#onMappedViewTouch() json exception while trying to parse ViewToJson. error: %s", e.getMessage());
        }
    }
    
    @Override
    public boolean onTouchAt(View src, int x, int y, boolean isInWebView) {
        
        // Views tagged with touchTagKey value 2, or with a positive value inside a small window,
        // open the capture overlay at the touch point instead of being recorded. Only this path
        // returns true.
        if ((src.getTag(touchTagKey) != null) && ((int) src.getTag(touchTagKey) > 0)
                && (((int) src.getTag(touchTagKey) == 2)|| ViewUtils2.isSmallWindow(src.getRootView()))){
            showOverlay(x, y, src, true);
            return true;
        }
        
        final Activity currentActivity = SdkController.getInstance().getCurrentActivity();
        if (currentActivity == null) {
            WalkMeLog.warn("onMappedViewTouch() current activity returned null.");
            return false;
        }
        
        // A WebView touch records nothing yet. It arms the JS bridge and waits for
        // onElementClicked to deliver the web element.
        if (src instanceof WebView) {
            webViewRef = new WeakReference<>((WebView) src);
    
            registerJsBridge();
        
            return false;
        }
        
        webViewRef = null;
        
        try {
            final WalkthroughElement stepData = new WalkthroughElement(src, currentActivity);
            recordedSteps.add(stepData);
    
            final RectF viewFrame = ViewUtils2.getViewRectOnScreen(src);
            // The key is fixed now because the screenshot runs later on the main looper, after
            // more steps may have been added.
            final String key = Integer.toString(recordedSteps.size());
    
            final AppConfig appConfig = SdkController.getInstance().getAppData();
            if (appConfig != null && (!appConfig.getScreenshotMode().equals("off"))) {
                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            screenshots.put(key, ViewHelper.takeScreenshot(viewFrame));
                        }
                        catch (Exception e) {
                            WalkMeLog.error("failed to take a screenshot "+e.getMessage());
                        }
                    }
                    
                });
            }
            
            // Passing false avoids a second record of the same view and only notifies the
            // listener.
            captureViewElement(src,false);
        }
        catch (Exception ex) {
            WalkMeLog.error("message: " + ex.getMessage());
        }
        
        return false;
    }
    
    @Override
    public void removeOverlays() {
        super.removeOverlays();
    }
    
    @Override
    public void onShow() {
        super.onShow();
        CaptureViewsMapper.getInstance().addCallback(this);
    }
    
    @Override
    public void onHide() {
        super.onHide();
        // Undoes onShow: the overlay views, the JS bridge and the mapper callback are all removed,
        // so no more touches are captured.
        removeOverlayView();
        removeOverlays();
        
        unregisterJsBridge();
        CaptureViewsMapper.getInstance().removeCallback(this);
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // not implemented here. see onTouchAt(...) for touch event handling
        return false;
    }
    
    /**
     * Used when the highlighted target is touched. It removes the spotlight overlay and then calls
     * onStarted on the listener.
     */
    public final void removeAndNotify() {
        if (parentRef != null && parentRef.get() != null) {
            parentRef.get().removeView(overlayView);
        }
        if (listener != null) {
            listener.onStarted();
        }
    }
    
    public final void removeOverlayView() {
        if (parentRef != null && parentRef.get() != null && overlayView != null) {
            parentRef.get().removeView(overlayView);
        }
    }
    
    /**
     * Sizes the overlay to the parent minus the system bars and offsets it below the status bar in
     * action bar activities.
     */
    public final ViewGroup.LayoutParams buildLayoutParams() {
        final Activity currentActivity;
        if (activityRef.get() != null) {
            currentActivity = activityRef.get();
        }
        else {
            currentActivity = SdkController.getInstance().getCurrentActivity();
        }
        
        View dm = ViewUtils2.getDecorView(currentActivity);

        boolean isActionBar = ViewHelper.isActionBarActivity(currentActivity);
        
        // Uses parentRef while it is alive, otherwise the front content group.
        ViewGroup parent = parentRef != null && parentRef.get() != null? parentRef.get() : ViewUtils2.getFrontContentGroup();
        
        if (parent == null) {
            // parentRef is null or collected, fall back to the decor view
            parent = (ViewGroup) dm;
        }
        
        Point size = ViewUtils2.getViewSizeWithoutBars(parent);
        
        int topMargin = 0;
        if (isActionBar) {
            topMargin = ViewUtils2.getStatusBarHeight(currentActivity);
        }
        int w = size.x;
        int h = size.y;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(w, h);
        
        // On FrameLayout parents up to API 23, the status bar height is added to the height
        // instead of being used as a top margin. Example: a 1080x1800 size and a 63 px bar give
        // 1080x1863 with no margin there, and 1080x1800 with topMargin 63 elsewhere.
        if (parent instanceof FrameLayout && Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            params = new RelativeLayout.LayoutParams(w, h + topMargin);
        }
        else {
            params.topMargin = topMargin;
        }
        
        return params;
    }
    
    /**
     * Adds this as a click listener and turns on click capture in the shared WebBridge.
     * unregisterJsBridge undoes both in reverse order.
     */
    public final void registerJsBridge() {
        WebBridge.getInstance().addClickListener(this);
        WebBridge.getInstance().setCaptureClicks(true);
    }
    
    public final void unregisterJsBridge() {
        WebBridge.getInstance().setCaptureClicks(false);
        WebBridge.getInstance().removeClickListener(this);
    }
}
