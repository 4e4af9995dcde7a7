/*
 * Captures one UI element chosen for a walkthrough step and serializes it to JSON. Each
 * constructor snapshots the element through ViewCapture, records the current screen, an action, a
 * label and a JSON position string, and then derives a readable viewName from the action bar title
 * or the screen name. A failure at any step is logged and leaves the later fields at their
 * defaults. Setters add step options, and toJson combines all of this into one object: it uses the
 * CRC32 of the captured data as artifact_id, and when the label is empty it falls back to an
 * idName from the capture path.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import org.json.JSONArray;
import org.json.JSONObject;

public class WalkthroughElement {
    public ElementInfo elementInfo;
    public String elementLabel;
    public String webElementDescription;

    public String currentScreen = "";
    public String action;
    public String position = "";
    public String viewName = "";

    public boolean skippable;
    public boolean dismissOnAnyTap;
    public String swipeDirection;
    public int swipeSensitivity;
    public int screenWidth;
    public int screenHeight;
    public String wrapperStatus;
    public Object placement;
    public Object offset;

    public WalkthroughElement(View view, Activity activity) {
        try {
            elementInfo = ViewCapture.captureView(view, true);
            currentScreen = AnalyticsManager.getInstance().getCurrentView();
            // EditText views are recorded as "input" and all other views as "click".
            action = view instanceof EditText ? "input" : "click";
            // label
            elementLabel = ViewUtils2.getViewText(view);
            // position
            computePosition(view, activity);
            resolveViewName(activity); // create the view name
        } catch (Exception e) {
            WalkMeLog.error("failed to create WalkthroughElement " + e.getMessage());
        }
    }

    /**
     * Web elements take their action and label from the caller. The UiElement is attached to the
     * capture so that its JSON describes the web element rather than the WebView.
     */
    public WalkthroughElement(WebView view, Activity activity, UiElement uiElement, String selectedAction, String label) {
        try {
            elementInfo = ViewCapture.captureView(view, true);
            // uiElement object
            webElementDescription = uiElement.getDesc();
            // set the ui element to be the web element
            if (elementInfo != null) {
                elementInfo.setUiElement(uiElement);
            }
            // set layout id
            currentScreen = AnalyticsManager.getInstance().getCurrentView();
            action = selectedAction;
            elementLabel = label;
            // position
            computePosition(view, activity);
            // set the view name by detecting the activity name
            resolveViewName(activity);
        } catch (Exception ex) {
            WalkMeLog.error("failed to build WT element " + ex.getMessage());
        }
    }

    public String getAction() {
        return action;
    }

    /**
     * Inserts a space only between a lowercase letter and a following uppercase letter:
     * "MainScreen" becomes "Main Screen", while "URLView" is unchanged because no lowercase letter
     * precedes an uppercase one.
     */
    public final String splitCamelCase(String s) {
        return s.replaceAll("(\\p{Ll})(\\p{Lu})", "$1 $2");
    }

    public void setSwipeSensitivity(int swipeSensitivity) {
        this.swipeSensitivity = swipeSensitivity;
    }

    /**
     * The action bar title is preferred. An error while reading it is caught, which leaves name
     * empty so that the screen name is used instead.
     */
    public final void resolveViewName(Activity activity) {
        String name = "";
        try {
            if (activity instanceof AppCompatActivity) {
                AppCompatActivity appCompatActivity = (AppCompatActivity) activity;
                ActionBar actionBar = appCompatActivity.getSupportActionBar();
                if (actionBar != null && actionBar.getTitle() != null)
                    name = actionBar.getTitle().toString();
            } else {
                android.app.ActionBar actionBar = activity.getActionBar();
                if (actionBar != null)
                    name = actionBar.getTitle().toString();
            }
        } catch (Throwable ex) {
            WalkMeLog.error(ex.toString());
        }
        try {
            if (name.isEmpty()) {
                // For example, "SettingsActivity" becomes "Settings" and "OrderDetailsFragment"
                // becomes "Order Details". A null currentScreen throws here, and the error is
                // caught, leaving viewName as "".
                viewName = splitCamelCase(currentScreen.replace("Activity", "").replace("Fragment", ""));
            } else {
                viewName = name;
            }
        } catch (Exception e) {
            WalkMeLog.error(e.toString());
        }

    }

    public final void computePosition(View view, Activity activity) {
        try {
            // Builds a small JSON string of screen size, element size and top-left corner;
            // position stays "" if SpotlightTarget throws.
            SpotlightTarget spotlightTarget = new SpotlightTarget(activity, view);
            JSONObject positionObject = new JSONObject();
            positionObject.put("screenWidth", spotlightTarget.getScreenWidth());
            positionObject.put("screenHeight", spotlightTarget.getScreenHeight());
            positionObject.put("elementWidth", spotlightTarget.getWidth());
            positionObject.put("elementHeight", spotlightTarget.getHeight());
            positionObject.put("x", spotlightTarget.getLeft());
            positionObject.put("y", spotlightTarget.getTop());
            this.position = positionObject.toString();
        } catch (Exception exception) {
            WalkMeLog.error(exception.getMessage());
        }
    }


    public void setDismissOnAnyTap(boolean dismissOnAnyTap) {
        this.dismissOnAnyTap = dismissOnAnyTap;
    }

    public ElementInfo getElementInfo() {
        return this.elementInfo;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public void setSkippable(boolean skippable) {
        this.skippable = skippable;
    }

    public String getPosition() {
        return position;
    }

    public void setSwipeDirection(String direction) {
        this.swipeDirection = direction;
    }

    public void setScreenWidth(int screenWidth) {
        this.screenWidth = screenWidth;
    }

    public void setScreenHeight(int screenHeight) {
        this.screenHeight = screenHeight;
    }

    public void setWrapperStatus(String wrapperStatus) {
        this.wrapperStatus = wrapperStatus;
    }

    public void setPlacement(Object placement) {
        this.placement = placement;
    }

    public void setOffset(Object offset) {
        this.offset = offset;
    }


    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            // pull parsed object - then add web UiElement description at runtime
            if (elementInfo != null) {
                // The web description is added before hashing, so artifact_id depends on it as
                // well as on the captured element.
                JSONObject json = elementInfo.toJson();
                json.put("web_element_description", webElementDescription);
                String jsonData = json.toString();
                object.put("artifact_data", jsonData);
                object.put("artifact_id", Crc32Utils.computeCrc32(jsonData));
                // The label is treated as missing when it is null or empty.
                boolean labelReset = elementLabel == null || (elementLabel != null && elementLabel.equals(""));
                // reset label by idName
                if (labelReset) {
                    JSONArray pathArray = json.optJSONArray("path");
                    if (pathArray != null && pathArray.length() > 0) {
                        // The first path entry with a non-empty idName becomes the label. This
                        // overwrites the field itself, so the fallback persists across later
                        // calls; if no entry has an idName, the label becomes "".
                        for (int t = 0; t < pathArray.length(); t++) {
                            JSONObject jsonObject = pathArray.getJSONObject(t);
                            String idName = jsonObject.optString("idName");
                            if (idName != null && !idName.isEmpty()) {
                                elementLabel = idName;
                                break;
                            } else {
                                elementLabel = "";
                            }
                        }
                    }
                }
                object.put("artifact_label", elementLabel);
            }
            object.put("view_id", currentScreen);
            object.put("view_name", viewName);
            object.put("action", action);
            object.put("position", position);
            object.put("type", "element");
            // is_hybrid is written only when a capture exists, like the artifact fields above.
            if (elementInfo != null) {
                // save hybrid state
                object.put("is_hybrid", elementInfo.isWebElement());
            }
            // swt data
            object.put("skippable", skippable);
            object.put("dismiss_on_any_tap", dismissOnAnyTap);
            object.put("screen_width", screenWidth);
            object.put("screen_height", screenHeight);
            // With org.json, putting a null value removes the key, so unset wrapper_status,
            // placement or offset values are omitted rather than written as null.
            object.put("wrapper_status", wrapperStatus);
            object.put("placement", placement);
            object.put("offset", offset);
            if ("swipe".equals(action)) {
                object.put("swipe_direction", swipeDirection);
                // Sensitivity is stored inverted and as a string; for example, 30 is written as
                // "70".
                object.put("swipe_sensitivity", Integer.toString(100 - swipeSensitivity));
            }
        } catch (Exception ex) {
            WalkMeLog.error("failed to create json object " + ex.getMessage());
        }
        return object;
    }

    @Override
    public String toString() {
        // Only the capture, label, screen, action and position appear here; step options are left
        // out.
        return "WalkthroughElement{" +
                "mElementJson=" + elementInfo +
                ", mElementLabel='" + elementLabel + '\'' +
                ", mCurrentScreen='" + currentScreen + '\'' +
                ", mAction='" + action + '\'' +
                ", mPosition='" + position + '\'' +
                '}';
    }

}
