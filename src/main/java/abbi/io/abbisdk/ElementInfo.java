package abbi.io.abbisdk;

import android.app.Activity;
import android.text.TextUtils;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import java.util.List;

/**
 * The captured-element descriptor. Version 1 finds a native view by its MappedView chain
 * (ViewPathInspector); version 2 by id, accessibility id, id name, class, text and path, inside
 * an optional container. A web element carries its UiElement and is looked up through the bridge.
 */
public class ElementInfo {
    /**
     * A JSON descriptor without "version" keeps this default.
     */
    public int version = ScreenRuleSet.defaultFeMethod;
    public String activityName;
    public String fragmentClass;
    public List<MappedView> mappedViews;
    public int currentIndex = -1;
    public int position = -1;
    public String description;
    public boolean onDialog;
    public int viewId = -1;
    public String accessibilityId;
    public String idName;
    public String className;
    public NodePath path;
    public ElementInfo container;
    public Integer listIndex;
    public UiElement uiElement;
    public String screenId;

    public ElementInfo() {
    }

    public ElementInfo(JSONObject json) {
        version = json.optInt("version", version);
        // Null defaults keep absent keys null, not "".
        activityName = json.optString("activity", null);
        fragmentClass = json.optString("fragment", null);
        // In JSON, "path" holds the MappedView chain and "viewPath" holds the NodePath; the field
        // names are swapped relative to the keys.
        if (json.has("path")) mappedViews = MappedView.fromJsonArray(json.optJSONArray("path"));
        currentIndex = json.optInt("currentIndex", -1);
        position = json.optInt("position", -1);
        description = json.optString("description", null);
        // false when the key is missing.
        onDialog = json.optBoolean("onDialog");
        viewId = json.optInt("viewId", -1);
        accessibilityId = json.optString("accessibilityId", null);
        idName = json.optString("idName", null);
        className = json.optString("className", null);
        if (json.has("viewPath")) path = new NodePath(json.optJSONObject("viewPath"));
        if (json.has("container")) container = new ElementInfo(json.optJSONObject("container"));
        // listIndex stays null unless the key is present; toJson leaves a null out, so the round
        // trip keeps it absent.
        if (json.has("listIndex")) listIndex = json.optInt("listIndex");
        if (json.has("webElement")) uiElement = new UiElement(json.optJSONObject("webElement").toString(), null);
        screenId = json.optString("screenId", null);
    }

    /**
     * Copy through the JSON form. Every field toJson writes is read back, including the container
     * and the web element.
     */
    public ElementInfo(ElementInfo other) {
        this(other.toJson());
    }

    public ElementInfo(Activity activity, Fragment fragment, List<MappedView> mappedViews, int currentIndex, int position, String description, boolean onDialog) {
        this.version = 1;
        this.activityName = activity.getClass().getCanonicalName();
        // The fragment uses getName and the activity getCanonicalName. For nested classes these
        // differ ('$' against '.'), so anything matching these names must use the same form.
        this.fragmentClass = fragment != null ? fragment.getClass().getName() : null;
        this.mappedViews = mappedViews;
        this.currentIndex = currentIndex;
        this.position = position;
        this.description = description;
        this.onDialog = onDialog;
    }

    /**
     * childIndex (the view's index in its parent) and the path string are not kept: the row in the
     * container is containerPosition, and the path is kept as a NodePath.
     */
    public ElementInfo(String activityName, String fragmentClass, String viewPath, int viewId, String accessibilityId, String idName, String className, int childIndex, boolean onDialog, NodePath path, ElementInfo container, int containerPosition) {
        // currentIndex stays -1 here, so isInsideList is false for version 2 descriptors.
        this.version = 2;
        this.activityName = activityName;
        this.fragmentClass = fragmentClass;
        this.viewId = viewId;
        this.accessibilityId = accessibilityId;
        this.idName = idName;
        this.className = className;
        this.onDialog = onDialog;
        this.path = path;
        this.container = container;
        this.position = containerPosition;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("version", version);
            json.put("activity", activityName);
            json.put("fragment", fragmentClass);
            if (mappedViews != null) json.put("path", MappedView.toJsonArray(mappedViews));
            json.put("currentIndex", currentIndex);
            json.put("position", position);
            json.put("description", description);
            json.put("onDialog", onDialog);
            json.put("viewId", viewId);
            json.put("accessibilityId", accessibilityId);
            json.put("idName", idName);
            json.put("className", className);
            if (path != null) json.put("viewPath", path.toJson());
            if (container != null) json.put("container", container.toJson());
            // A null listIndex removes the key rather than writing null.
            json.put("listIndex", listIndex);
            if (uiElement != null) json.put("webElement", uiElement.toJson());
            json.put("screenId", screenId);
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }

    @Override
    public boolean equals(Object other) {
        // Compares every serialized field, so two descriptors that differ only in screenId or
        // description are not equal.
        return other instanceof ElementInfo && toString().equals(other.toString());
    }

    /**
     * Two web elements match when the bridge gave them the same element key.
     */
    public boolean matches(ElementInfo other) {
        // False whenever either side is not a web element, even if the native fields match.
        return uiElement != null && other.uiElement != null && TextUtils.equals(uiElement.getKey(), other.uiElement.getKey());
    }

    public int getVersion() {
        return version;
    }

    public String getActivityName() {
        return activityName;
    }

    public void setActivityName(String activityName) {
        this.activityName = activityName;
    }

    public String getFragmentClass() {
        return fragmentClass;
    }

    public List<MappedView> getMappedViews() {
        return mappedViews;
    }

    /** Index in the MappedView chain of the list that holds the element, or -1. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    public boolean isInsideList() {
        // -1 is the only value that means "not in a list"; 0 is the first list in the chain.
        return currentIndex != -1;
    }

    /** The element's row in its list. */
    public int getPosition() {
        return position;
    }

    /** Dialog views are searched in the front root view only. */
    public boolean getUseMainView() {
        return onDialog;
    }

    /** The element's text. */
    public String getDescription() {
        return description;
    }

    public String getAccessibilityId() {
        return accessibilityId;
    }

    public int getViewId() {
        return viewId;
    }

    /** The resource entry name of the view id. */
    public String getIdName() {
        return idName;
    }

    public String getClassName() {
        return className;
    }

    public NodePath getPath() {
        return path;
    }

    public ElementInfo getContainer() {
        return container;
    }

    /** The row set by a scroll action; it wins over the recorded position. */
    public Integer getListIndex() {
        return listIndex;
    }

    public void setIndex(int index) {
        this.listIndex = index;
    }

    public UiElement getUiElement() {
        return uiElement;
    }

    public void setUiElement(UiElement uiElement) {
        this.uiElement = uiElement;
    }

    public void setWebFlags(ScreenRuleSet.WebMatchRule rule) {
        if (uiElement != null) uiElement.applyOptions(rule);
    }

    public boolean isWebElement() {
        return uiElement != null;
    }

    /** True for a web input field. */
    public boolean isValid() {
        return uiElement != null && uiElement.isInput();
    }

    public String getScreenId() {
        return screenId;
    }

    public void setScreenId(String screenId) {
        this.screenId = screenId;
    }
}
