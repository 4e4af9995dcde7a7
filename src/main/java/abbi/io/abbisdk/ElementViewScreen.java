/*
 * Shows a spotlight overlay over one stored UI element, together with a dialog menu for that
 * element. Both constructors resolve the element definition and start polling. Polling posts
 * retryTask on the main looper every 500 ms and picks a search for each attempt: refreshElement
 * for web elements, which uses the async ViewFinder, or reloadElement, which does a direct search
 * in the current activity. When the element is found, showOverlay adds the spotlight, a badge
 * state is dispatched and polling stops. On a miss, retryPolling counts down remainingRetries and
 * dispatches badgeState(true, false) once the count runs out. The polling fields, elementDef and
 * container/overlayLayout are shared by all of these steps.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import java.net.HttpURLConnection;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class ElementViewScreen extends PromotionFragmentBase {

    /**
     * Definition used for every search; refreshElement and refreshElementData can replace it or
     * its UiElement.
     */
    public ElementInfo2 elementDef;
    public ElementHolder cachedElement;
    public RelativeLayout overlayLayout;
    public Handler retryHandler;
    public Runnable retryTask;
    /**
     * Counts down from 6 in retryPolling; reaching exactly zero ends polling.
     */
    public int remainingRetries;

    /**
     * Set while an overlay add is queued on the main looper, so a second showOverlay call does not
     * queue another add.
     */
    public boolean overlayAdded;
    /**
     * Content group the overlay was added to, kept so removeOverlay can detach it from the same
     * parent.
     */
    public ViewGroup container;

    public ElementViewScreen(SdkSession session, String elementId) {
        super(session);
        overlayAdded = false;

        // Looks the id up in the PromotionStore; if nothing matches, elementDef stays null and no
        // polling starts.
        cachedElement = PromotionStore.getInstance().findElement(elementId);
        if (cachedElement != null) {
            elementDef = cachedElement.getElement();

            // overlayLayout is still null inside the constructor, so this check passes and polling
            // starts whenever the element was found.
            if (overlayLayout == null || overlayLayout.getParent() == null)
                startPolling();
        }
    }
    public ElementViewScreen(SdkSession session, ElementInfo2 element) {
        super(session);

        elementDef = element;
        overlayAdded = false;
        if (overlayLayout == null || overlayLayout.getParent() == null)
            startPolling();
    }

    @Override
    public void onReady() {
        super.onReady();
        showElementMenu();
    }

    @Override
    public void registerTouchListener() {
        super.registerTouchListener();
        // Overlay actions are routed to this screen only while a promotion handler exists.
        if(getPromotionHandler() != null) {
            sdkContext.getOverlay().setActionListener(this);
            dispatchPromotion(BubbleStateFactory.badgeState(false, true));
        }
    }

    @Override
    public void unregisterListeners() {
        super.unregisterListeners();
    }

    /**
     * Menu entries are matched by label rather than by index, because "Re-Capture" appears only
     * when editing is allowed. Without edit rights, index 1 is "Refresh Element".
     */
    public final void showElementMenu() {

        try {
            final Activity activity = SdkController.getInstance().getCurrentActivity();
            AlertDialog.Builder builder = new AlertDialog.Builder(activity, Theme.DIALOG_THEME);

            List<CharSequence> menuItems = new ArrayList<>();
            menuItems.add("Back to Items List");
            if (sdkContext.getListeners().canEdit()) {
                menuItems.add("Re-Capture");
            }
            menuItems.add("Refresh Element");
            menuItems.add("Stop Element View");

            builder.setItems(menuItems.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    try {
                        // The spotlight is removed before any choice is handled, so each action
                        // starts without an overlay on screen.
                        removeOverlay();
                        String itemSelected = menuItems.get(i).toString();
                        switch (itemSelected) {
                            case "Back to Items List": {
                                WalkMeLog.debug("showElementDialog - Back to Items List");
                                loadElementList();
                            }
                            break;

                            case "Re-Capture": {
                                if (elementDef != null) {
                                    // Passes true along with the element id to ElementCapture;
                                    // nothing is queued when elementDef is null.
                                    enqueueAction(new ElementCapture(sdkContext, elementDef.getId(), true));
                                }
                                break;
                            }
                            case "Refresh Element": {
                                dispatchPromotion(BubbleStateFactory.badgeState(false, true));
                                refreshElementData();
                            }
                            break;

                            case "Stop Element View": {
                                dismissAllCampaigns();
                                enqueueAction(new PowerModeController(sdkContext));
                            }
                            break;
                        }


                        // Cancels any pending search after every choice. The Refresh Element path
                        // starts a fresh poll later from its fetch callback through startPolling.
                        stopPolling();
                        dialogInterface.dismiss();
                    } catch (Exception e) {
                        WalkMeLog.error(e.getMessage());
                    }
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    dialogInterface.dismiss();
                }
            });

            // The title shows the element's name, or an empty string when there is no definition.
            showTitledDialog(builder, "Element", elementDef != null ? elementDef.getName() : "");
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    /**
     * Fetches all elements and views again, rebuilds the store, re-resolves this element by id,
     * and then either polls again or tells the user it is gone.
     */
    public final void refreshElementData() {

        if (sdkContext == null)
            return;

        new PromotionManager().fetchElementsAndViews(sdkContext.getListeners().getAppId(),sdkContext.getListeners().getToken(), new PromotionManager.ElementsListener() {
            @Override
            public void onElementsLoaded(List<ElementInfo2> elements, List<StringTriplet> viewIds) {
                List<ElementHolder> elementHolders = ScreenGoal.buildFromSteps(elements);
                PromotionStore.getInstance().setElements(elementHolders);
                // When elementDef is null, cachedElement keeps its previous value and decides the
                // branch below.
                if (elementDef != null) {
                    cachedElement = PromotionStore.getInstance().findElement(elementDef.getId());
                }

                if (cachedElement != null) {
                    elementDef = cachedElement.getElement();
                    // startPolling replaces retryHandler and retryTask and resets the count to 6.
                    startPolling();
                } else {
                    showAlert("Element no longer available");
                }
            }

            @Override
            public void onError(Error error) {
                // The alert is skipped only when the error message parses as 403 (HTTP_FORBIDDEN);
                // other errors, and errors with no message, show it.
                if (!(error != null && error.getMessage() != null && Integer.parseInt(error.getMessage()) == HttpURLConnection.HTTP_FORBIDDEN))
                    showAlert("Element no longer available");
            }
        });
    }

    public final void loadElementList() {
        new PromotionManager().fetchElementsAndViews(sdkContext.getListeners().getAppId(),sdkContext.getListeners().getToken(), new PromotionManager.ElementsListener() {
            @Override
            public void onElementsLoaded(List<ElementInfo2> elements, List<StringTriplet> viewIds) {
                // The fetched lists go to an ElementsLoader action, which takes over from this
                // screen.
                enqueueAction(new ElementsLoader(sdkContext, elements, viewIds));
            }

            @Override
            public void onError(Error error) {
                if (!(error != null && error.getMessage() != null && Integer.parseInt(error.getMessage()) == HttpURLConnection.HTTP_FORBIDDEN))
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            showAlert("Failed to get elements and screens list");
                        }
                    });
            }
        });
    }

    /**
     * Used for web elements. A result counts only if its host step has data and its view is still
     * attached; otherwise another attempt is scheduled.
     */
    public final void refreshElement() {

        if (elementDef == null) {
            retryPolling();
        } else {
            ViewFinder.findElementAsync(elementDef, false, new ViewFinder.FindCallback() {
                @Override
                public void onFound(WeakViewWrapper findingResult) {
                    try {
                        if (findingResult != null) {
                            ElementInfo2 step = findingResult.getHost();
                            if (step == null || step.getData() == null || !findingResult.isAttached()) {
                                retryPolling();
                                return;
                            }

                            // Polling stops before the overlay is drawn, so a queued attempt
                            // cannot draw a second one.
                            stopPolling();
                            UiElement element = step.getData().getUiElement();
                            // Copies the fresh UiElement into elementDef so later uses work from
                            // the current frame.
                            if (elementDef != null && elementDef.getData() != null)
                                elementDef.getData().setUiElement(element);

                            if (element != null)
                                showOverlay(element.getFrame(), null);

                            // The badge update is posted to the main looper so it runs on the UI
                            // thread whichever thread delivered onFound.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    dispatchPromotion(BubbleStateFactory.badgeState(false, false));
                                }
                            });
                        } else {
                            retryPolling();
                        }
                    } catch (Exception e) {
                        WalkMeLog.error(e.toString());
                        retryPolling();
                    }
                }
            });
        }
    }

    /**
     * Searches the current activity directly, holding it through a WeakReference. Unlike
     * refreshElement, an exception here stops polling instead of retrying.
     */
    public final void reloadElement() {

        try {
            if (elementDef == null)
                retryPolling();
            else {

                final WeakViewWrapper findingResult = ViewFinder.findElement(new WeakReference<>(SdkController.getInstance().getCurrentActivity()), elementDef, false, true);
                if (findingResult != null && findingResult.getView() != null && findingResult.isAttached()) {
                    final View itemView = findingResult.getView();
                    showOverlayForView(itemView);

                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            dispatchPromotion(BubbleStateFactory.badgeState(false, false));
                        }
                    });
                    stopPolling();
                } else {
                    retryPolling();
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(e.toString());
            stopPolling();
        }
    }

    /**
     * Example: startPolling sets 6; each failed attempt subtracts one, so the sixth failure
     * reaches 0 (about 3 seconds in all). It then dispatches badgeState(true, false) and stops.
     */
    public final void retryPolling() {
        remainingRetries -= 1;

        if (remainingRetries == 0) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    dispatchPromotion(BubbleStateFactory.badgeState(true, false));
                }
            });
            stopPolling();
        } else {
            // With no handler, a failure below zero simply ends the chain without a report.
            if (retryHandler != null) {
                retryHandler.postDelayed(retryTask, 500);
            }
        }
    }

    /**
     * Detaches only when the overlay actually has a parent, so calling this twice, or before any
     * overlay is shown, does nothing.
     */
    public final void removeOverlay() {
        if (container != null && overlayLayout != null && overlayLayout.getParent() != null) {
            container.removeView(overlayLayout);
        }
    }

    // Looks for the element every 500 ms until it is found or the retries run out
    public final synchronized void startPolling() {
        // A fresh handler and task replace the old ones. A task still queued on the old handler is
        // not removed here.
        retryHandler = new Handler(Looper.getMainLooper());
        remainingRetries = 6;
        retryTask = new Runnable() {
            @Override
            public void run() {
                try {
                    if (elementDef != null && elementDef.getData() != null && elementDef.getData().isWebElement()) {
                        refreshElement();
                    } else {
                        reloadElement();
                    }
                } catch (Exception e) {
                    WalkMeLog.error(e.toString());
                }
            }
        };
        retryHandler.postDelayed(retryTask, 500);
    }

    /**
     * Nulling retryTask makes a second call a no-op.
     */
    public final void stopPolling() {
        if (retryTask != null) {
            if (retryHandler != null)
                retryHandler.removeCallbacks(retryTask);
            retryTask = null;
        }
    }

    /**
     * Builds a full-size layout tagged "WALKME_VIEW" that holds a SpotlightView cut out around
     * frame. It is sized to the content group, or to the target's outermost child view when
     * isTargetRootOffset holds and a view is given. Any exception is swallowed and nothing is
     * shown.
     */
    public final void showOverlay(RectF frame, final View targetView) {

        try {
            final Activity activity = SdkController.getInstance().getCurrentActivity();
            if (activity == null)
                return;

            container = ViewUtils2.getContentGroup(ViewUtils2.findRootView(activity));
            if (container == null)
                return;

            overlayLayout = new RelativeLayout(activity);
            overlayLayout.setTag("WALKME_VIEW");

            ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            overlayLayout.setLayoutParams(params);
            int height = container.getHeight();
            int width = container.getWidth();

            // In this mode the frame, which is in window coordinates, is shifted into the
            // outermost view's coordinates and mutated in place. Example: left 120 with that view
            // at window x 20 becomes left 100.
            final boolean useViewBounds = ViewUtils2.isTargetRootOffset();
            if (useViewBounds && targetView != null) {
                View decorView = ViewUtils2.getOutermostChildView(targetView);
                int targetLoc[] = ViewUtils.getWindowLocation(decorView);
                frame.offset(-targetLoc[0], -targetLoc[1]);
                height = decorView.getHeight();
                width = decorView.getWidth();
            }
            final Rect windowFrame = new Rect();
            // Rounds the float frame to the integer Rect the spotlight takes.
            frame.round(windowFrame);
            final SpotlightView spotlight = new SpotlightView(activity, windowFrame, width, height, null, true);

            // Only in view-bounds mode is the spotlight given the explicit width and height;
            // otherwise it keeps its default params.
            if (useViewBounds) {
                RelativeLayout.LayoutParams spotlightParams = new RelativeLayout.LayoutParams(width, height);
                spotlight.setLayoutParams(spotlightParams);
            }


            overlayLayout.addView(spotlight);
            overlayLayout.setClickable(true);

            // A freshly built layout has no parent, so overlayAdded is what blocks a second add
            // while one is still queued.
            if (overlayLayout.getParent() == null && !overlayAdded) {
                overlayAdded = true;
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (container != null) {
                            container.addView(overlayLayout);
                            spotlight.animateIn();
                            // Reset only after the add, once the layout has a parent, which allows
                            // a later overlay to be queued.
                            overlayAdded = false;

                            if (useViewBounds)
                                sdkContext.getOverlay().updateViewsForActivity();
                        }

                    }
                });
            }
        }catch (Exception e){

        }
    }

    /**
     * The builder is made on the calling thread, but the dialog is shown through a main-looper
     * post, so this can be called from network callbacks.
     */
    public final void showAlert(String message) {
        Activity activity = SdkController.getInstance().getCurrentActivity();
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, Theme.DIALOG_THEME);

        builder.setTitle(message);

        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                showDialog(builder);
            }
        });
    }

    /**
     * Turns the view's window position and size into a frame. Example: location (40, 200) with
     * size 100×50 gives (40, 200, 140, 250). It passes the view on, so showOverlay can apply the
     * view-bounds offset.
     */
    public final void showOverlayForView(View itemView) {
        try {
            RectF frame = new RectF();
            int location[] = new int[2];
            itemView.getLocationInWindow(location);
            frame.set(location[0], location[1], location[0] + itemView.getWidth(), location[1] + itemView.getHeight());
            showOverlay(frame, itemView);
        }catch (Exception e){

        }
    }
}
