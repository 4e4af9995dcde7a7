package abbi.io.abbisdk;

import android.app.Activity;
import android.app.Application;
import android.app.FragmentManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.view.WindowMetrics;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class ViewUtils2 {

    /**
     * Shared mutable limit for extractAllText; a change affects every later call.
     */
    public static int maxTextLength = 300;

    /**
     * Convert dp to pixel
     *
     * @param dp - dp size
     * @return result pixel
     */
    public static int dpToPx(int dp) {
        // Uses the system display density, not the app's resources, and truncates. For example,
        // 3dp at density 2.625 gives 7.875, stored as 7.
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Scale alpha component of the color
     *
     * @param color base color
     * @param alpha alpha between 0 to 1
     * @return new color with scaled alpha
     */
    public static int scaleColorAlpha(int color, float alpha) {
        // For example, alpha 0x80 (128) scaled by 0.5 gives 64. RGB is kept unchanged.
        int a = Math.round(Color.alpha(color) * (alpha));
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        return Color.argb(a, r, g, b);
    }

    /**
     * Return epoch time seconds
     */
    public static long currentTimeSeconds() {
        // Truncates, so 1999 ms becomes 1 second.
        return System.currentTimeMillis() / 1000;
    }

    /**
     * Convert drawable to bitmap.
     *
     * @param drawable source drawable
     * @return bitmap, or null on failure
     */
    public static Bitmap drawableToBitmap(Drawable drawable) {
        Bitmap result = null;
        try {
            // A drawable with no intrinsic size (-1) or zero size makes createBitmap throw. The
            // error is logged and null is returned.
            result = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        return result;
    }

    /**
     * Return coordinates relative to the content of the front root view.
     * For activities that use the action bar as window frame the root view itself is used,
     * see {@link ViewHelper#isActionBarActivity(Activity)}.
     *
     * @param posX x coordinate
     * @param posY y coordinate
     * @return New coordinates on the view content
     */
    public static Point getPointInContent(int posX, int posY) {

        Point result = new Point();

        try {
            // Get activityContext.
            Activity activity = SdkController.getInstance().getCurrentActivity();
            if (activity == null) {
                return result;
            }
            boolean isActionBarActivity = ViewHelper.isActionBarActivity(activity);

            // Get root view
            View rootView = getFrontRootView();
            // The front window root is preferred, then the current activity's decor. If neither
            // exists, the result is (0, 0).
            if (rootView == null) {
                // attempt to use peeked root
                rootView = activity.getWindow().peekDecorView();
            }
            if (rootView == null) {
                return result;
            }

            View contentRoot = rootView;
            // use the content frame unless the action bar is the window frame
            if (!isActionBarActivity) {
                contentRoot = rootView.findViewById(android.R.id.content);
                if (contentRoot == null) {
                    // no content frame
                    contentRoot = rootView;
                }
            }

            result = toWindowPoint(contentRoot, posX, posY);

        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }

        return result;
    }

    /**
     * Return the Screen size
     */
    @Nullable
    public static Point getScreenSize(Context mainContext) {
        try {

            WindowManager wm = (WindowManager) mainContext.getSystemService(Context.WINDOW_SERVICE);
            if (wm == null) {
                return null;
            }

            Display display;
            // On R and later the context's own display is used. A context with no display
            // association makes getDisplay throw, and null is returned.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                display = mainContext.getDisplay();
            } else {
                display = wm.getDefaultDisplay();
            }

            Point size = new Point();
            display.getSize(size);
            return size;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Translate window coordinates to coordinates relative to the view (minus the view position in its window)
     *
     * @param posX        x coordinate
     * @param posY        y coordinate
     * @param contentRoot view's root
     * @return New coordinates relative to the view
     */
    public static Point toWindowPoint(View contentRoot, int posX, int posY) {
        Point result = new Point();
        try {
            int[] rootLoc = new int[2];
            // For example, with the content root at (0, 63) in its window, the point (100, 200)
            // becomes (100, 137).
            contentRoot.getLocationInWindow(rootLoc);
            result.x = posX - rootLoc[0];
            result.y = posY - rootLoc[1];
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        return result;
    }

    /**
     * Return the child at the specified position of an AdapterView
     *
     * @param index       index of the position that you want to locate in listView
     * @param listAdapter adapterView object (ListView, GridView)
     * @return the child that is located on the index position. If not visible return null
     */
    @Nullable
    public static View getListChildAt(int index, AdapterView listAdapter) {
        // For example, with first visible position 20 and 5 children, positions 20 to 24 are
        // shown, and index 22 maps to child 2.
        final int first = listAdapter.getFirstVisiblePosition();
        final int last = first + listAdapter.getChildCount() - 1;
        if (index >= first && index <= last) {
            return listAdapter.getChildAt(index - first);
        } else {
            return null;
        }
    }

    /**
     * Find the front-most target root view: a popup root (when isDialog), the root of a dialog fragment
     * or a DecorView of a focused activity or another window.
     * Falls back to the decor view of the given activity.
     */
    @Nullable
    public static View findTargetRootView(Activity activity, boolean isDialog) {

        // Order of the checks matters. A popup root wins only when isDialog is set, then a dialog
        // fragment root, then a decor whose content is a focused, non-finishing activity or a
        // non-activity context. Walking from the end means the newest window is tested first.
        List<View> rootViewList = getWindowRootViews();

        // Last view is the last created window
        for (int i = rootViewList.size() - 1; i >= 0; i--) {


            View currentRootView = rootViewList.get(i);

            // Popup window root
            if (isDialog && currentRootView.getClass().toString().contains("PopupDecorView")) {
                return currentRootView;
            }

            // check if view is in dialogFragment
            if (isInDialogFragment(currentRootView)) {
                return currentRootView;
            }

            // "DecorView" also matches "PopupDecorView", so popups are excluded explicitly. With
            // isDialog false, a popup root can only be returned through the dialog fragment check.
            if (currentRootView.getClass().toString().contains("DecorView") && !currentRootView.getClass().toString().contains("PopupDecorView")) {

                View child = ((ViewGroup) currentRootView).getChildAt(0);
                // Check the context of the window content
                if (child != null && child.getContext() != null) {

                    if (child.getContext() instanceof Activity) {
                        Activity childActivity = (Activity) child.getContext();
                        // An activity window that lost focus or is finishing is passed over, so an
                        // older focused window further back can still be chosen.
                        if (childActivity.hasWindowFocus() && !childActivity.isFinishing()) {
                            return currentRootView;
                        }
                    } else if (!(child.getContext() instanceof Activity)) {

                        // Roots carrying this sdk's own tag are passed over, so the sdk never
                        // targets its own overlay windows.
                        if (currentRootView.getTag() != null && currentRootView.getTag().equals("WALKME_VIEW")) {
                            // skip roots created by this sdk
                            continue;
                        }

                        return currentRootView;
                    }

                }
            }
        }

        // May be null if the activity's decor has not been created yet.
        return activity.getWindow().peekDecorView();
    }

    /**
     * Return the closest ancestor that is in the specified list of types.
     *
     * @param type One of valid types that we need.
     * @return View (ancestor) / Null if not found ancestor.
     */
    public static View findAncestorOfType(View current, Class... type) {
        // No match, or an empty type list, walks to the top and returns null.
        try {
            ViewParent parent = current.getParent();
            boolean found = false;
            while (parent != null && !found) {
                for (Class classType : type) {
                    if (classType.isInstance(parent)) {
                        found = true;
                    }
                }

                if (!found) {
                    parent = parent.getParent();
                }
            }
            return (View) parent;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Depth-first search for the first view (the root included) that is an instance of the given class.
     *
     * @param reason --> The class of the view to find.
     * @param root   --> The view to start the search from.
     * @return The matching view / Null if not found.
     */
    @Nullable
    public static View findDescendantOfType(Class reason, View root) {

        // Nothing to find
        if (root == null) {
            return null;
        }

        // Return the target if match
        try {
            // The root itself is tested first, then children in depth-first order.
            if (reason.isInstance(root)) {
                return root;
            }

            // Run Depth for all children
            if (root instanceof ViewGroup) {
                final ViewGroup vg = (ViewGroup) root;
                for (int i = 0; i < vg.getChildCount(); i++) {
                    final View child = findDescendantOfType(reason, vg.getChildAt(i));
                    if (child != null) {
                        return child;
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }

        // Not found such view
        return null;
    }

    @Nullable
    public static View findViewWithText(String text, ViewGroup root) {
        // Returns the direct child whose subtree contains the match, not the matching leaf itself.
        View result = null;
        if (text != null && root != null) {
            for (int i = 0; i < root.getChildCount(); ++i) {
                View child = root.getChildAt(i);

                if (hasTextMatching(child, text)) {
                    return child;
                }
            }
        }

        return result;
    }

    /**
     * Get the ViewGroup containing the host ContentView.
     *
     * @return Root view if exists / Null if not exists
     */
    @Nullable
    public static ViewGroup getDecorView(Activity activity) {
        ViewGroup decorView = null;
        if (activity != null && activity.getWindow() != null) {
            decorView = (ViewGroup) activity.getWindow().peekDecorView();
        }

        return decorView;
    }

    public static RelativeLayout createBorderLayout(final RectF rect, final int color, final int strokeWidth) {
        if (rect == null) {
            return null;
        }

        Activity activity = SdkController.getInstance().getCurrentActivity();

        //Create relative layout which will be used as the border.
        RelativeLayout view = new RelativeLayout(activity);
        //Set layout parameters to match the parent.
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        view.setLayoutParams(params);

        //Create drawable to be presented as the border.
        Drawable border = new Drawable() {
            public Paint p2;

            {
                p2 = new Paint();
                p2.setAntiAlias(true);
                p2.setDither(true);
                p2.setColor(color);
                p2.setStyle(Paint.Style.STROKE);
                p2.setStrokeWidth(strokeWidth);
            }

            @Override
            public void draw(Canvas canvas) {
                canvas.drawRect(rect, p2);
            }

            @Override
            public void setAlpha(int alpha) {
            }

            @Override
            public void setColorFilter(@Nullable ColorFilter colorFilter) {
            }

            @Override
            public int getOpacity() {
                // 0 is PixelFormat.UNKNOWN.
                return 0;
            }
        };

        //Set the plane as the drawable.
        setViewBackground(view, border);

        return view;
    }

    /**
     * @param color is HTML color string formatted String.
     * @param alpha is value between 0-1
     * @return null in case of error
     */
    @Nullable
    public static Integer parseColorWithAlpha(String color, float alpha) {
        if (TextUtils.isEmpty(color)) {
            // With no color string, alpha 0 yields 0 (fully transparent); any other alpha yields
            // null.
            return (alpha == 0) ? 0 : null;
        }
        try {
            int convertedColor = Color.parseColor(color);
            return scaleColorAlpha(convertedColor, alpha);
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        return null;
    }

    public static String getViewName(View v) {
        final String resourceName;
        // Ids of 1000 or less, including NO_ID (-1), are named by class simple name. Larger ids
        // use the resource entry name, or the id digits if the lookup throws.
        if (v.getId() > 1000) {
            try {
                resourceName = v.getResources().getResourceEntryName(v.getId());
            } catch (Exception e) {
                WalkMeLog.error("exception. message: %s", e.getMessage());
                return v.getId() + "";
            }
        } else {
            return v.getClass().getSimpleName();
        }
        return resourceName;
    }

    public static String getHintText(EditText sourceView) {
        EditText editText = sourceView;
        try {
            final CharSequence hint = editText.getHint();
            // A null hint throws here and yields an empty string.
            return hint.toString();
        } catch (Exception ignored) {
            // All exception scenarios result at one option - empty hint string.
        }
        return "";
    }

    public static String getSpinnerText(Spinner spinner) {
        try {
            final Object selectedItem = spinner.getSelectedItem();
            // An empty String item falls through to the text of the selected view.
            if (selectedItem instanceof String && !TextUtils.isEmpty((String) selectedItem)) {
                return (String) selectedItem;
            }
            final View selectedView = spinner.getSelectedView();
            if (selectedView != null) {
                return getViewText(selectedView);
            }
        } catch (Exception e) {
            WalkMeLog.error(e.toString());
        }
        return "";

    }

    public static String getTextOrDescription(TextView sourceView) {

        TextView tv = sourceView;
        try {
            String result = tv.getText().toString();

            // The content description is used only when the text is empty.
            if (result.isEmpty() && tv.getContentDescription() != null) {
                result = tv.getContentDescription().toString();
            }

            return result;
        } catch (Exception e) {
            WalkMeLog.error(e.toString());
        }

        return "";
    }

    /**
     * Convert the class to a standard android format
     */
    public static String getClassName(Class sourceClass) {
        // Anonymous and local classes have no canonical name, so the binary name is used, as in
        // Outer$1.
        String result = sourceClass.getCanonicalName();
        if (result == null) {
            result = sourceClass.getName();
        }
        return result;
    }

    public static String truncate(String text, int maxLength) {
        // Null and empty strings are returned unchanged.
        if (!TextUtils.isEmpty(text)) {
            if (text.length() > maxLength) {
                return text.substring(0, maxLength);
            }
        }
        return text;
    }


    public static String extractText(WeakReference<View> source) {

        String result = "";

        try {
            // is element of type EditText? if yes - we are interested in getHint to get the text
            if (source.get() instanceof EditText) {
                result = getHintText((EditText) source.get());
            }
            // is element of type TextView? if yes - take text
            else if (source.get() instanceof TextView) {
                result = getTextOrDescription((TextView) source.get());
            }
            // is element of type Spinner? if yes -we are interested in getSelectedItem().toString() to get the text
            else if (source.get() instanceof Spinner) {
                result = getSpinnerText((Spinner) source.get());
            }
        } catch (Exception e) {
            WalkMeLog.error("failed to extractTextFromSimpleView " + e.getMessage());
        }

        return result;
    }

    /**
     * The platform stores mViews either as a List or as a View[], depending on version. The List
     * case returns the manager's own list object, not a copy. Arrays.asList is a fixed-size list
     * backed by the array. Any other type gives an empty list; a reflection failure gives null.
     */
    @Nullable
    public static List<View> getViewsFromField(Class windowManagerClass, Object windowManagerObject) {
        try {
            Field viewsField = windowManagerClass.getDeclaredField("mViews");
            viewsField.setAccessible(true);
            final Object field = viewsField.get(windowManagerObject);
            if (field instanceof List) {
                return (List<View>) viewsField.get(windowManagerObject);
            } else if (field instanceof View[]) {
                return Arrays.asList((View[]) viewsField.get(windowManagerObject));
            } else {
                return new ArrayList<>();
            }
        } catch (Exception e) {
            // Failed to get views
        }

        return null;
    }

    public static void addViewToDecor(Activity activity, View view, boolean forceOnWindow) {
        if (view == null) {
            // view not initialized
            return;
        }
        try {
            ViewGroup decorView;
            // While a dialog covers the activity, the view goes onto the activity's own decor
            // rather than the dialog's window. forceOnWindow always uses the front target root
            // instead.
            if (!forceOnWindow && isDialogCovering()) {
                // when dialog is covering the main window, add views directly on the decor view
                decorView = (ViewGroup) activity.getWindow().peekDecorView();
            } else {
                decorView = (ViewGroup) findRootView(activity);
            }

            // A view that already sits on the target root is left alone. Otherwise it is detached
            // first, since a view can have only one parent. If no target root is found, the view
            // ends up detached.
            if (view.getParent() != decorView) {
                final ViewParent currentParent = view.getParent();
                if (currentParent != null) {
                    ((ViewGroup) currentParent).removeView(view);
                }

                if (decorView != null) {
                    decorView.addView(view);
                }
            }
        } catch (Exception e) {
            WalkMeLog.error("failed to add view to decor: %s", e.getMessage());
        }
    }

    public static void setViewBackground(View view, Drawable drawable) {
        if (view != null && drawable != null) {
            view.setBackground(drawable);
        }
    }

    /**
     * If the view already has a ListenerInfo, the field is written directly; otherwise the public
     * setter is used. Any Throwable, including the reflection failing, falls back to the setter.
     */
    public static void setTouchListener(View v, View.OnTouchListener listener) {
        try {
            Object listenerInfo = getListenerInfo(v);
            if (listenerInfo != null) {
                Class<?> listenerInfoClass = Class.forName("android.view.View$ListenerInfo");
                Field mOnTouchListenerField = listenerInfoClass.getDeclaredField("mOnTouchListener");
                if (mOnTouchListenerField != null) {
                    mOnTouchListenerField.setAccessible(true);
                    mOnTouchListenerField.set(listenerInfo, listener);
                }
            } else {
                v.setOnTouchListener(listener);
            }
        } catch (Throwable e) {
            WalkMeLog.error(e.getMessage());
            try {
                v.setOnTouchListener(listener);
            } catch (Exception e1) {
                WalkMeLog.error(e1.getMessage());
            }
        }
    }

    public static void setWindowCallback(final View view, final Window.Callback callback) {
        try {
            // getDeclaredField does not search superclasses, so only views whose own class
            // declares mWindow get the callback.
            Field winField = view.getClass().getDeclaredField("mWindow");
            winField.setAccessible(true);
            Window window = (Window) winField.get(view);
            if (window != null) {
                window.setCallback(callback);
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    public static void evaluateScript(WebView view, String script) {
        // Before KITKAT the script runs through a javascript: URL. Neither path returns a result.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            view.evaluateJavascript(script, null);
        } else {
            view.loadUrl("javascript:" + script);
        }
    }

    public static void setCursorColor(EditText editText, int color) {
        try {
            //get the pointer to the right drawable first
            Field fCursorDrawableRes = TextView.class.getDeclaredField("mCursorDrawableRes");
            fCursorDrawableRes.setAccessible(true);
            int cursorDrawableRes = fCursorDrawableRes.getInt(editText);

            //get the editor
            Field fEditor = TextView.class.getDeclaredField("mEditor");
            fEditor.setAccessible(true);
            Object editor = fEditor.get(editText);

            //Get the drawable
            Drawable originalCursor = ContextCompat.getDrawable(editText.getContext(), cursorDrawableRes);
            if (originalCursor != null) {
                originalCursor.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            }

            //Use the tinted drawable for both cursor slots
            Drawable[] cursorDrawable = {originalCursor, originalCursor};

            Field fCursorDrawable = editor.getClass().getDeclaredField("mCursorDrawable");
            fCursorDrawable.setAccessible(true);
            fCursorDrawable.set(editor, cursorDrawable);
        } catch (Exception ignored) {
            // Cursor color is left unchanged
        }
    }

    /**
     * Tries to detect if free RAM is enough to take new action/extra memory usage, required bytes defined by caller
     *
     * @param requiredBytes is a given bytes amount needed to do some action
     * @return true only if the memory left up to maxMemory is bigger than requiredBytes
     */
    public static boolean hasEnoughMemory(double requiredBytes) {
        try {
            // get free RAM memory
            Runtime rt = Runtime.getRuntime();
            // Counts only how far the heap can still grow. Free space inside the already allocated
            // heap is not counted. For example, a 256MB max with 200MB allocated leaves 56MB.
            final float totalAllocatedMemoryBytes = rt.totalMemory();
            final float freeMemoryBytes = rt.maxMemory() - totalAllocatedMemoryBytes;

            return freeMemoryBytes > requiredBytes;
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        return false;
    }

    public static boolean hasTextMatching(View root, String pattern) {
        if (root == null) {
            return false;
        } else if (root instanceof EditText) {
            return getHintText((EditText) root).equals(pattern);
        } else if (root instanceof TextView) {
            return getTextOrDescription((TextView) root).equals(pattern);
        } else if (root instanceof ViewGroup) {
            ViewGroup vg = (ViewGroup) root;
            for (int i = 0; i < vg.getChildCount(); ++i) {
                if (hasTextMatching(vg.getChildAt(i), pattern)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    public static boolean isAncestorOf(WeakReference<View> ancestor, WeakReference<View> checkedView) {
        try {
            if (ancestor.get() == null || checkedView.get() == null) {
                return false;
            }

            // start with the parent of the selected view going up until we reach the ancestor or null parent
            WeakReference<View> currentParent = new WeakReference<>(checkedView.get());
            // A view is never its own ancestor; comparison starts from its parent.
            while (currentParent.get() != null && currentParent.get().getParent() instanceof View) {
                currentParent = new WeakReference<View>((View) currentParent.get().getParent());

                if (currentParent.get() != null && currentParent.get().equals(ancestor.get())) {
                    return true;
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        return false;
    }

    public static int pxToDpPrecise(double px) {
        // Truncates. For example, 100px at density 2.625 gives 38.09, stored as 38.
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    public static int dpToPxPrecise(double dp) {
        return (int) (dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int darkenColor(int rgbColor, float darkeningFactor) {

        int a = Color.alpha(rgbColor);
        // For example, red 200 with factor 0.8 gives 160. With factor 1.5, 300 is clamped to 255.
        // Alpha is kept unchanged.
        int r = Math.round(Color.red(rgbColor) * darkeningFactor);
        int g = Math.round(Color.green(rgbColor) * darkeningFactor);
        int b = Math.round(Color.blue(rgbColor) * darkeningFactor);

        return Color.argb(a, Math.min(r, 255), Math.min(g, 255), Math.min(b, 255));
    }

    /**
     * Get the top inset of the specific activity decorView
     */
    public static int getWindowTopInset(Activity mainActivity) {
        int result = 0;

        if (mainActivity == null) {
            return result;
        }

        try {
            Rect displayRect = new Rect();

            View decorView = mainActivity.getWindow().peekDecorView();
            if (decorView != null) {
                displayRect = ViewUtils.getVisibleDisplayRect(decorView);
            }
            // A negative top is treated as no inset, so the result is never below 0.
            if (displayRect.top >= 0) {
                result = displayRect.top;
            }
        } catch (Exception ignored) {
        }

        return result;
    }

    /**
     * Returns start,top,right,bottom borders for which a view is obscured as those are set by the rotation actions(in degrees)
     *
     * @param degrees is the rotation value in degrees
     * @param width element width
     * @param height element height
     * @return array of rotation boundaries (left, top, right, bottom)
     */
    public static int[] getRotationInsets(int degrees, int width, int height) {
        int[] ltrb = new int[4];
        // Only multiples of 45 from 0 to 315 have their own case. Any other value gets the 270
        // result.
        switch (degrees) {
            case 0:
                ltrb[0] = 0;
                ltrb[1] = 0;
                ltrb[2] = width;
                ltrb[3] = 0;
                break;

            case 45:
                ltrb[0] = 0;
                ltrb[1] = 0;
                ltrb[2] = width;
                ltrb[3] = height;
                break;

            case 90:
                ltrb[0] = 0;
                ltrb[1] = 0;
                ltrb[2] = 0;
                ltrb[3] = height;
                break;

            case 135:
                ltrb[0] = width;
                ltrb[1] = 0;
                ltrb[2] = 0;
                ltrb[3] = height;
                break;

            case 180:
                ltrb[0] = width;
                ltrb[1] = 0;
                ltrb[2] = 0;
                ltrb[3] = 0;
                break;

            case 225:
                ltrb[0] = width;
                ltrb[1] = height;
                ltrb[2] = 0;
                ltrb[3] = 0;
                break;

            case 270:
                ltrb[0] = 0;
                ltrb[1] = height;
                ltrb[2] = 0;
                ltrb[3] = 0;
                break;

            case 315:
                ltrb[0] = 0;
                ltrb[1] = height;
                ltrb[2] = width;
                ltrb[3] = 0;
                break;

            default:
                ltrb[0] = 0;
                ltrb[1] = height;
                ltrb[2] = 0;
                ltrb[3] = 0;
        }

        return ltrb;
    }

    /**
     * Get the anchor coordinates.
     */
    public static int[] getAnchorPosition(String aligment, int width, int height) {
        String anchorPoint;
        int x, y;

        anchorPoint = aligment;
        // Unknown alignments fall back to center. Division truncates, so a width of 101 gives x =
        // 50. A null alignment throws from the switch.
        switch (anchorPoint) {
            case "top-left":
                x = 0;
                y = 0;
                break;
            case "bottom-left":
                x = 0;
                y = height;
                break;
            case "top-right":
                x = width;
                y = 0;
                break;
            case "bottom-right":
                x = width;
                y = height;
                break;
            case "center":
                x = width / 2;
                y = height / 2;
                break;
            default:
                x = width / 2;
                y = height / 2;
        }

        return new int[]{x, y};
    }

    /**
     * Convert px to dp
     */
    public static int pxToDp(int px) {
        // Truncates like pxToDpPrecise, so converting back gives at most the original pixel count.
        return (int) (px / Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Return landscape offset that should be used in case navbar is on left side of the screen in landscape orientation
     */
    public static int getLandscapeNavBarOffset(Context current) {
        if (current == null) {
            return 0;
        }

        try {
            final Display display;

            int leftOffset = 0;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                display = current.getDisplay();
            } else {
                WindowManager wm = (WindowManager) current.getApplicationContext().getSystemService(Context.WINDOW_SERVICE);
                display = wm.getDefaultDisplay();
            }

            if (display != null) {
                int rotation = display.getRotation();
                // Only ROTATION_270 gives an offset. The navigation bar height is used as its
                // width.
                if (rotation == Surface.ROTATION_270) {
                    //in this case, navigation bar will be located on left side of the screen, so we need to add it's width to offset.
                    leftOffset = getNavigationBarHeight(current);
                }
            }

            return leftOffset;

        } catch (Exception ignored) {
            return 0;
        }
    }

    /**
     * Find a root view of specific activity.
     */
    public static View findRootView(Activity activity) {
        return findTargetRootView(activity, false);
    }

    public static ViewGroup getFrontContentGroup() {
        ViewGroup result;
        try {
            result = getContentGroup(getFrontRootView());
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
            result = null;
        }
        return result;
    }

    /**
     * Get onEditorActionListener field of EditText that represent a done button (search/go/ect..)
     *
     * @param sourceView is main editText
     */
    @Nullable
    public static TextView.OnEditorActionListener getEditorActionListener(EditText sourceView) {
        // Follows TextView.mEditor, then Editor.mInputContentType, then its listener. A missing
        // link in the chain gives null.
        try {
            Object mEditor = null;
            Object mInputContentType = null;
            Object onEditorListenerField = null;

            Field mEditorField = Class.forName("android.widget.TextView").getDeclaredField("mEditor");
            if (mEditorField != null) {
                mEditorField.setAccessible(true);
                mEditor = mEditorField.get(sourceView);
            }

            final Field mInputContentTypeField = Class.forName("android.widget.Editor").getDeclaredField("mInputContentType");
            if (mInputContentTypeField != null) {
                mInputContentTypeField.setAccessible(true);
                mInputContentType = mInputContentTypeField.get(mEditor);
            }

            final Field mEditorActionListenerField = Class.forName("android.widget.Editor$InputContentType").getDeclaredField("onEditorActionListener");
            if (mEditorActionListenerField != null && mInputContentType != null) {
                mEditorActionListenerField.setAccessible(true);
                onEditorListenerField = mEditorActionListenerField.get(mInputContentType);
                return (TextView.OnEditorActionListener) onEditorListenerField;
            }

        } catch (NoSuchFieldException ne) {
            WalkMeLog.error("getOnEditorActionListener() No Such Field. " + ne.getMessage());
        } catch (IllegalAccessException ie) {
            WalkMeLog.error("getOnEditorActionListener() Illegal Access. " + ie.getMessage());
        } catch (ClassNotFoundException ce) {
            WalkMeLog.error("getOnEditorActionListener() Class Not Found. " + ce.getMessage());
        } catch (Error e) {
            WalkMeLog.error("getOnEditorActionListener error " + e.getMessage());
        }

        return null;
    }

    public static String getViewText(View view) {
        String result = extractTextRecursive(new WeakReference<>(view));
        if (TextUtils.isEmpty(result)) {
            // Views without text fall back to their resource entry name, their numeric id, or
            // their class name.
            result = getViewName(view);
        }
        return result == null ? "" : result;
    }

    public static String extractTextRecursive(WeakReference<View> source) {
        if (source.get() == null) {
            return "";
        }
        String result = "";

        try {
            // general condition - is element is ViewGroup?
            if (source.get() instanceof ViewGroup) {
                // for each child - get text
                for (int i = 0; source.get() != null && i < ((ViewGroup) source.get()).getChildCount(); i++) {

                    final View childAt = ((ViewGroup) source.get()).getChildAt(i);
                    WeakReference<View> childView = new WeakReference<>(childAt);
                    final String text = extractTextRecursive(childView);
                    if (!TextUtils.isEmpty(text)) {
                        // The first child with non-empty text wins; later children are never read.
                        result = text;
                        break;
                    }
                }
            }
            // not is element is ViewGroup ==> handle it like simple View
            else {
                result = extractText(source);
            }


            // we limit text to pre defined limit
            if (result.length() > 128) {
                result = result.substring(0, 128);
            }

            return result;

        } catch (Exception e) {
            WalkMeLog.error(e.toString());
        }

        return result;
    }

    /**
     * Return the texts of all descendants joined together, limited to maxTextLength.
     */
    public static String extractAllText(WeakReference<View> source) {
        if (source.get() == null) {
            return "";
        }
        String result = "";

        try {
            if (source.get() instanceof ViewGroup) {
                StringBuilder builder = new StringBuilder();
                for (int i = 0; source.get() != null && i < ((ViewGroup) source.get()).getChildCount(); i++) {
                    final View childAt = ((ViewGroup) source.get()).getChildAt(i);
                    final String text = extractAllText(new WeakReference<>(childAt));
                    if (!TextUtils.isEmpty(text)) {
                        builder.append(text);
                        // Appending stops once the collected text reaches maxTextLength, and the
                        // result is then cut to that length. For example, with 300, children of
                        // 250 and 100 characters build 350 characters, cut to 300. Texts are
                        // joined with no separator.
                        if (builder.length() >= maxTextLength) {
                            break;
                        }
                    }
                }
                result = builder.toString();
            } else {
                result = extractText(source);
            }

            int limit = maxTextLength;
            return result.length() > limit ? result.substring(0, limit) : result;
        } catch (Exception e) {
            WalkMeLog.error(e.toString());
            return result;
        }
    }

    /**
     * Return the navigation bar height from the system resources
     */
    public static int getNavigationBarHeight(Context context) {
        if (context == null) {
            return 0;
        }
        Resources resources = context.getApplicationContext().getResources();
        // getIdentifier returns 0 when the platform has no such dimen, which yields a height of 0.
        int resourceId = resources.getIdentifier("navigation_bar_height", "dimen", "android");
        if (resourceId > 0) {
            return resources.getDimensionPixelSize(resourceId);
        }
        return 0;
    }

    /**
     * Return the ListenerInfo object of the view
     */
    @Nullable
    public static Object getListenerInfo(View view) {
        try {
            Field listenerInfoField = Class.forName("android.view.View").getDeclaredField("mListenerInfo");
            if (listenerInfoField != null) {
                listenerInfoField.setAccessible(true);
                return listenerInfoField.get(view);
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        return null;
    }

    /**
     * Return the density bucket name of the application screen, "xhdpi" by default
     */
    public static String getPlatformName() {
        String result = "xhdpi";
        try {
            Application app = ABBI.getApp();
            Context context = app != null ? app.getApplicationContext() : null;
            if (context != null) {
                // densityDpi values not listed, including 280 and 320, keep the default "xhdpi".
                // Without an application the result is "xhdpi" as well.
                switch (context.getResources().getDisplayMetrics().densityDpi) {
                    case DisplayMetrics.DENSITY_MEDIUM:
                        result = "mdpi";
                        break;
                    case DisplayMetrics.DENSITY_TV:
                    case DisplayMetrics.DENSITY_HIGH:
                        return "hdpi";
                    case DisplayMetrics.DENSITY_360:
                    case DisplayMetrics.DENSITY_400:
                    case DisplayMetrics.DENSITY_420:
                    case DisplayMetrics.DENSITY_XXHIGH:
                        result = "xxhdpi";
                        break;
                    case DisplayMetrics.DENSITY_560:
                    case DisplayMetrics.DENSITY_XXXHIGH:
                        return "xxxhdpi";
                    case DisplayMetrics.DENSITY_280:
                    case DisplayMetrics.DENSITY_XHIGH:
                    default:
                        break;
                }
                return result;
            }
        } catch (Exception e) {
            WalkMeLog.error(e.toString());
        }
        return "xhdpi";
    }

    public static int getStatusBarHeight(Context context) {
        int result = 0;
        int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = context.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    /**
     * Return the root view of a dialog or popup in front of the current activity, or null if there is none.
     */
    @Nullable
    public static View findDialogRootView() {
        Activity activity = SdkController.getInstance().getCurrentActivity();
        if (activity == null) {
            return null;
        }
        View rootView = findTargetRootView(activity, true);
        if (rootView == null) {
            return null;
        }
        // The context checks below run only when the root is not a popup, has no DialogLayout
        // descendant, and is not both a small window and a dialog fragment root. In every other
        // case the root is returned as is.
        if (!rootView.getClass().toString().contains("PopupDecorView")
                && (!isSmallWindow(rootView) || !isInDialogFragment(rootView))
                && findDialogLayout(new WeakReference<>(rootView)) == null) {
            View child = ((ViewGroup) rootView).getChildAt(0);
            if (child == null) {
                return null;
            }
            Context context = child.getContext();
            // a window of the activity itself is not a dialog root
            if (context instanceof Activity) {
                return null;
            }
            // A wrapped context whose base is the activity still counts as the activity's own
            // window. Any other wrapper makes the root a dialog root.
            if (context instanceof ContextWrapper) {
                return ((ContextWrapper) context).getBaseContext() instanceof Activity ? null : rootView;
            }
            // Contexts that are neither an Activity nor a ContextWrapper fall through and the root
            // is returned.
            if (context == null) {
                return null;
            }
        }
        return rootView;
    }

    /**
     * Find the first view (depth first) whose class name contains "DialogLayout".
     */
    @Nullable
    public static View findDialogLayout(WeakReference<View> source) {
        View result = null;
        try {
            // Matched by class name text, so any class whose name contains "DialogLayout"
            // qualifies. The search is depth-first and the first match wins.
            if (source.get() != null && source.get().getClass().toString().contains("DialogLayout")) {
                return source.get();
            }
            if (source.get() instanceof ViewGroup) {
                for (int i = 0; source.get() != null && i < ((ViewGroup) source.get()).getChildCount(); i++) {
                    result = findDialogLayout(new WeakReference<>(((ViewGroup) source.get()).getChildAt(i)));
                    if (result != null) {
                        break;
                    }
                }
                return result;
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        return result;
    }

    /**
     * Return the content group of the given root view, or the root view itself for action bar activities
     * or when it has no content frame. Null if there is no current activity.
     */
    @Nullable
    public static ViewGroup getContentGroup(View rootView) {
        ViewGroup result = null;
        if (rootView != null) {
            Activity activity = SdkController.getInstance().getCurrentActivity();
            if (activity != null) {
                // With no current activity the result is null even for a valid root. A root that
                // is not a ViewGroup throws on the cast.
                if (!ViewHelper.isActionBarActivity(activity)) {
                    result = (ViewGroup) rootView.findViewById(android.R.id.content);
                }

                if (result == null) {
                    result = (ViewGroup) rootView;
                }
            }
        }
        return result;
    }

    /**
     * Check if the activity has a decor view or, for AppCompatActivity, is at least created.
     */
    public static boolean isActivityCreated(Activity activity) {
        try {
            // Without a decor view, only an AppCompatActivity that is at least CREATED counts as
            // created.
            if (activity.getWindow() == null || activity.getWindow().peekDecorView() == null) {
                if (!(activity instanceof AppCompatActivity)) {
                    return false;
                }
                if (!((AppCompatActivity) activity).getLifecycle().getCurrentState().isAtLeast(Lifecycle.State.CREATED)) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
            return false;
        }
    }

    /**
     * Return the activity of the view context, unwrapping context wrappers.
     */
    @Nullable
    public static Activity getActivity(View view) {
        // Unwraps the context chain until an Activity is found. Activity itself is a
        // ContextWrapper, so it is tested inside the loop. Application or plain contexts end the
        // loop with null.
        for (Context context = view.getContext(); context instanceof ContextWrapper; context = ((ContextWrapper) context).getBaseContext()) {
            if (context instanceof Activity) {
                return (Activity) context;
            }
        }
        return null;
    }

    /**
     * Return the last created window root view.
     */
    @Nullable
    public static View getFrontRootView() {
        try {
            List<View> rootViews = getWindowRootViews();
            // The last root is the most recently added window.
            return !rootViews.isEmpty() ? rootViews.get(rootViews.size() - 1) : null;
        } catch (Exception e) {
            WalkMeLog.error("failed to getFrontRootView " + e.getMessage());
            return null;
        }
    }

    /**
     * Return the window root view that has window focus, or null when none has it.
     */
    @Nullable
    public static View getFocusedView() {
        for (View rootView : getWindowRootViews()) {
            if (rootView.hasWindowFocus()) {
                return rootView;
            }
        }
        return null;
    }

    public static boolean isScrollableGroup(ViewGroup group) {
        return group instanceof android.widget.ScrollView || group instanceof android.widget.HorizontalScrollView
                || group instanceof android.widget.AbsListView || group instanceof androidx.recyclerview.widget.RecyclerView;
    }

    /**
     * Raw mode: the current state captures a single element by touch, not a walkthrough step.
     */
    public static boolean isRawMode() {
        return SdkStateManager.getInstance().state instanceof ElementCapture;
    }

    public static boolean isPreciseCaptureEnabled() {
        return SdkStateManager.getInstance().state instanceof CaptureWalkThrough;
    }

    /**
     * True when a power mode token is stored.
     */
    public static boolean isLoggedIn() {
        return SecuredStorage.getInstance().loadJson("POWER_MODE_TOKEN") != null;
    }

    public static boolean isTablet() {
        return (Resources.getSystem().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean isFullscreen() {
        Activity activity = SdkController.getInstance().getCurrentActivity();
        return activity != null && (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
    }

    /**
     * True when the system shows an on-screen navigation bar.
     */
    public static boolean hasSoftNavigation() {
        int resourceId = Resources.getSystem().getIdentifier("config_showNavigationBar", "bool", "android");
        return resourceId > 0 && Resources.getSystem().getBoolean(resourceId);
    }

    /**
     * Return the screen orientation, one of the Configuration.ORIENTATION_ values.
     */
    public static int getOrientation() {
        return Resources.getSystem().getConfiguration().orientation;
    }

    /**
     * Before LOLLIPOP the window content does not extend under the system bars.
     */
    public static boolean isLegacyLayout() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP;
    }

    public static void setUnderlineColor(EditText editText, int color) {
        editText.getBackground().mutate().setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
    }

    public static boolean isLandscape(Context context) {
        // A null context counts as not landscape.
        return context != null && context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    /**
     * Get the real screen size of the current activity display
     */
    public static Point getRealScreenSize() {
        Point size = new Point();
        try {
            Context context = SdkController.getInstance().getCurrentActivity();
            if (context != null) {
                // getRealSize includes system decorations. Without a current activity the result
                // is 0x0.
                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRealSize(size);
                } else {
                    ((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
                }
            }
        } catch (Exception e) {
            WalkMeLog.error("Can't get screen size: " + e.getLocalizedMessage());
        }
        return size;
    }

    /**
     * Return the outermost view on the way up from current.
     * The while loop ends by match one of the follow condition.
     * <p>
     * 1. The current Parent is the decorView
     * 2. There is no parent, or the parent is not a view
     * 3. The current view is a DialogLayout
     */
    public static View getOutermostChildView(View current) {
        // Stops on the child directly under a DecorView, on a DialogLayout, or at the top. For
        // example, from a button inside content inside a DecorView, it returns the content's
        // outermost child under the decor. If the chain has no DecorView, casting the first
        // non-View parent throws and the loop stops on the last View reached.
        while (current.getParent() != null && !current.getParent().getClass().toString().contains("DecorView") && !current.getClass().toString().contains("DialogLayout")) {
            try {
                current = (View) current.getParent();
            } catch (Exception ignored) {
                break;
            }

        }

        return current;
    }


    /**
     * Return the focus change listener of the view, read from its ListenerInfo.
     */
    @Nullable
    public static View.OnFocusChangeListener getFocusChangeListener(View source) {
        try {

            // get listener info object of the view
            Object mListenerInfo = getListenerInfo(source);

            if (mListenerInfo != null) {
                // The field is looked up on the runtime class of the ListenerInfo object.
                Field mOnFocusChangeListenerField = mListenerInfo.getClass().getDeclaredField("mOnFocusChangeListener");
                mOnFocusChangeListenerField.setAccessible(true);
                return (View.OnFocusChangeListener) mOnFocusChangeListenerField.get(mListenerInfo);
            }

        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }

        return null;
    }

    /**
     * Collects the root view of every window the process has added, read by reflection from the
     * window manager's private view list. List order is kept, so the last element is the most
     * recently added window. Callers such as getFrontRootView and findTargetRootView depend on
     * that order. Roots are dropped when their content belongs to a finishing activity, when
     * either side is 10px or less, or, above M, when they have no window. Roots whose checks throw
     * are kept only if they look like a popup.
     */
    public static List<View> getWindowRootViews() {
        // find window manager global instance
        Class windowManagerClass = null;
        Object windowManagerObject = null;

        List<View> windowRoots = null;
        try {
            // get all the windows (Window title view / activity Window view)
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
                windowManagerClass = Class.forName("android.view.WindowManagerImpl");
                Method getInstanceMethod = windowManagerClass.getMethod("getDefault");
                windowManagerObject = getInstanceMethod.invoke(null);
            } else {
                windowManagerClass = Class.forName("android.view.WindowManagerGlobal");
                Method getInstanceMethod = windowManagerClass.getMethod("getInstance");
                windowManagerObject = getInstanceMethod.invoke(null);
            }

            // Null here, from any reflection failure, leaves the list empty apart from the decor
            // fallback at the end.
            windowRoots = getViewsFromField(windowManagerClass, windowManagerObject);
        } catch (Exception e) {
            WalkMeLog.error(e.toString());
        }

        // open activity find window root views
        ArrayList<View> resultList = new ArrayList<>();
        if (windowRoots != null) {
            boolean isFixedBug6428 = false;
            // The mWindow check below runs only on SDK levels above M.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                isFixedBug6428 = true;
            }

            // iterate on all root elements and return their View type object
            for (View currentRoot : windowRoots) {
                try {
                    // Skip roots whose content belongs to a finishing activity
                    if (currentRoot instanceof ViewGroup && ((ViewGroup) currentRoot).getChildCount() > 0) {
                        View child = ((ViewGroup) currentRoot).getChildAt(0);
                        Context childContext = child.getContext();

                        if (childContext instanceof Activity && ((Activity) childContext).isFinishing()) {
                            continue;
                        }
                    }

                    // New policy - remove all very small roots.
                    if (currentRoot.getWidth() <= 10 || currentRoot.getHeight() <= 10) {
                        continue;
                    }

                    // skip roots without a window
                    View underTest = currentRoot;
                    if (isFixedBug6428) {
                        // getDeclaredField looks only at the root's own runtime class, so a root
                        // class that does not declare mWindow throws here and is handled by the
                        // popup rule in the catch.
                        final Field windowField = underTest.getClass().getDeclaredField("mWindow");
                        windowField.setAccessible(true);
                        final Window window = (Window) windowField.get(underTest);
                        if (window == null) {
                            // In case root is null --> continue
                            continue;
                        }
                    }

                    // set both global and activity scoped root views as target
                    resultList.add(currentRoot);

                } catch (Exception e) {
                    // reflection failed: keep popup roots only
                    try {
                        // Check If Popup
                        if (currentRoot instanceof ViewGroup && ((ViewGroup) currentRoot).getChildCount() > 0 &&
                                ((ViewGroup) currentRoot).getChildAt(0).getClass().toString().contains("PopupBackgroundView")) {
                            resultList.add(currentRoot);
                        }
                    } catch (Exception e1) {
                        WalkMeLog.error("Failed to get root " + e1.getMessage());
                    }
                }
            }
        }

        try {
            Activity currentActivity = SdkController.getInstance().getCurrentActivity();
            if (currentActivity != null && !currentActivity.isFinishing()) {
                View decorView = currentActivity.getWindow().peekDecorView();
                // The current activity's decor is added only when nothing else survived, so
                // callers taking the last element still get a root. If there is no activity, or it
                // is finishing, the list can be empty.
                if (decorView != null && resultList.isEmpty()) {
                    resultList.add(decorView);
                }
            }
        } catch (Exception e) {
            WalkMeLog.error("failed to add decorView " + e.getMessage());
        }

        return resultList;
    }

    /**
     * Get Window Size
     */
    public static Point getWindowSize() {
        Point windowPoint = new Point();

        try {
            final Activity activity = SdkController.getInstance().getCurrentActivity();
            if (activity != null) {
                // On R and later the window bounds include the system bars, so they are
                // subtracted. For example, 1080x2400 bounds with top 63 and bottom 126 give
                // 1080x2211. Without a current activity the result stays 0x0.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    final WindowMetrics windowMetrics = activity.getWindowManager().getCurrentWindowMetrics(); //window size
                    Insets insets = windowMetrics.getWindowInsets()
                            .getInsetsIgnoringVisibility(WindowInsets.Type.systemBars());

                    windowPoint.x = windowMetrics.getBounds().width() - insets.left - insets.right; //substract the width since window size includes insets
                    windowPoint.y = windowMetrics.getBounds().height() - insets.top - insets.bottom; //substract the height since window size includes insets
                } else {
                    DisplayMetrics metrics = new DisplayMetrics();
                    activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    windowPoint.x = metrics.widthPixels;
                    windowPoint.y = metrics.heightPixels;
                }

            }
        } catch (Exception e) {
            WalkMeLog.error("Can't get screen size: " + e.getLocalizedMessage());
        }

        return windowPoint;
    }

    public static View.OnTouchListener getTouchListener(View source) {
        try {
            Object mListenerInfoField = getListenerInfo(source);
            // Returns null when the view has no ListenerInfo yet, or when the field cannot be
            // read.
            Field mOnTouchListenerField = Class.forName("android.view.View$ListenerInfo").getDeclaredField("mOnTouchListener");
            if (mOnTouchListenerField != null && mListenerInfoField != null) {

                mOnTouchListenerField.setAccessible(true);
                return (View.OnTouchListener) mOnTouchListenerField.get(mListenerInfoField);
            }
        } catch (NoSuchFieldException ne) {
            WalkMeLog.error("getOnTouchListener() No Such Field. " + ne.getMessage());
        } catch (IllegalAccessException ie) {
            WalkMeLog.error("getOnTouchListener() Illegal Access. " + ie.getMessage());
        } catch (ClassNotFoundException ce) {
            WalkMeLog.error("getOnTouchListener() Class Not Found. " + ce.getMessage());
        }

        return null;
    }

    public static Point getViewSizeWithoutBars(View view) {
        int width = view != null ? view.getWidth() : 0;
        int height = view != null ? view.getHeight() : 0;
        // Only a non-empty view on LOLLIPOP or later is measured itself. Bar heights are
        // subtracted only while the result stays positive. For example, 2400 - 63 - 126 = 2211.
        // Otherwise the window size is used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && width != 0 && height != 0) {

            View decorView = view;

            View navigationBarBackground = decorView != null ? decorView.findViewById(android.R.id.navigationBarBackground) : null;
            View statusBarBackground = decorView != null ? decorView.findViewById(android.R.id.statusBarBackground) : null;
            int navigationHeight = navigationBarBackground != null ? navigationBarBackground.getHeight() : 0;
            int statusBarHeight = statusBarBackground != null ? statusBarBackground.getHeight() : 0;
            if (height - statusBarHeight - navigationHeight > 0) {
                height = height - (statusBarHeight + navigationHeight);
            }

            return new Point(width, height);
        } else {
            return getWindowSize();
        }
    }

    public static boolean hasDialogRoot() {
        return findDialogRootView() != null;
    }

    public static Rect getViewRect(View view) {
        int[] viewInWindowLocation = new int[2];
        view.getLocationInWindow(viewInWindowLocation);

        int viewInWindowLeft = viewInWindowLocation[0];
        // A location of 0 together with a positive x is taken as not yet laid out in the window,
        // so the view's own x is used instead.
        if (viewInWindowLocation[0] == 0 && view.getX() > 0)// fall back to the view position when the location is 0
        {
            viewInWindowLeft = (int) view.getX();
        }

        int viewInWindowTop = viewInWindowLocation[1];
        if (viewInWindowLocation[1] == 0 && view.getY() > 0)// fall back to the view position when the location is 0
        {
            viewInWindowTop = (int) view.getY();
        }

        int webViewWidth = view.getWidth();
        int webViewHeight = view.getHeight();

        return new Rect(viewInWindowLeft, viewInWindowTop, viewInWindowLeft + webViewWidth, viewInWindowTop + webViewHeight);
    }

    /**
     * Check if the dialog target root view is not located at the origin.
     */
    public static boolean isTargetRootOffset() {
        Activity activity = SdkController.getInstance().getCurrentActivity();
        boolean result = false;
        if (activity != null) {
            View rootView = findTargetRootView(activity, true);
            if (rootView == null) {
                return false;
            }
            int[] location = ViewUtils.getWindowLocation(rootView);
            if (location[0] != 0 || location[1] != 0) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Return the view bounds on screen.
     */
    public static RectF getViewRectOnScreen(View view) {
        int[] viewOnScreenLocation = new int[2];
        view.getLocationOnScreen(viewOnScreenLocation);
        // fall back to the view position when the location is 0
        float left = viewOnScreenLocation[0] == 0 && view.getX() > 0 ? (int) view.getX() : viewOnScreenLocation[0];
        float top = viewOnScreenLocation[1] == 0 && view.getY() > 0 ? (int) view.getY() : viewOnScreenLocation[1];
        float width = view.getWidth();
        float height = view.getHeight();
        return new RectF(left, top, width + left, height + top);
    }

    /**
     * Detect when or if the foreground popup is shown.
     */
    public static boolean isPopupDecorShown() {
        View currentRoot = findDialogRootView();
        if (currentRoot != null) {
            if (currentRoot.getClass().toString().contains("PopupDecorView")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Check if a dialog root or a small front window covers the main window
     */
    static public boolean isDialogCovering() {
        boolean result = false;
        // A dialog root alone is enough. Otherwise only the size of the front window decides.
        if (hasDialogRoot()) {
            result = true;
        } else {
            View decorView = getFrontRootView();
            if (decorView != null) {
                result = isSmallWindow(decorView);
            }
        }
        return result;
    }

    public static boolean isSmallWindow(View decorView) {
        boolean result = false;
        if (decorView != null) {
            Point windowSize = getWindowSize();
            // The frame is small when its area is below 70% of the window area without system
            // bars. For example, a 1080x2000 window gives 2,160,000, and the threshold is
            // 1,512,000. A 1000x1400 root (1,400,000) is small. Without a current activity the
            // window size is 0x0, so nothing is ever small.
            float windowRect = Float.valueOf(windowSize.x * windowSize.y);
            float currentRootRect = decorView.getWidth() * decorView.getHeight();

            if (currentRootRect < windowRect * 0.7F) {
                // Check if current window is small comparing to default size(Rect)
                result = true;
            }
        }
        return result;
    }

    public static Comparator<String> getNumericStringComparator() {
        return new Comparator<String>() {
            @Override
            public int compare(String o1, String o2) {

                // Compares by numeric value, so "9" sorts before "10". A non-numeric string throws
                // NumberFormatException out of compare.
                int first = Integer.parseInt(o1);
                int second = Integer.parseInt(o2);
                return first == second ? 0 : first > second ? 1 : -1;
            }
        };
    }

    /**
     * Three sources are searched in turn: support fragments, framework fragments on the back
     * stack, and on O and later all framework fragments. A match means the view is the root of a
     * dialog fragment's view, compared by equals.
     */
    public static boolean isInDialogFragment(View displayed) {
        try {
            Activity currentActivity = SdkController.getInstance().getCurrentActivity();
            if (currentActivity != null) {
                if (currentActivity instanceof FragmentActivity) {
                    FragmentActivity fragmentActivity = (FragmentActivity) currentActivity;
                    List<Fragment> fragmentList = fragmentActivity.getSupportFragmentManager().getFragments();
                    if (fragmentList != null && !fragmentList.isEmpty()) {
                        for (Fragment current : fragmentList) {
                            if (current instanceof DialogFragment) {
                                // check that displayed view is a child of the fragment root
                                if (current.getView() != null && displayed.equals(current.getView().getRootView())) {
                                    return true;
                                }
                            }
                        }
                    }
                }

                FragmentManager fManager = currentActivity.getFragmentManager();
                if (fManager == null) {
                    return false;
                }

                // Back stack lookups can throw for entries without a fragment id. Such a failure
                // only ends this source; the list check below still runs.
                try {
                    for (int i = 0; i < fManager.getBackStackEntryCount(); i++) {
                        android.app.Fragment current = fManager.findFragmentById(fManager.getBackStackEntryAt(i).getId());

                        // check that fragment is of type DialogFragment
                        if (current instanceof android.app.DialogFragment) {
                            // check that displayed view is a child of the fragment root
                            if (current.getView() != null && displayed.equals(current.getView().getRootView())) {
                                return true;
                            }
                        }
                    }
                } catch (Exception e) {
                    // no action required here
                }

                // framework fragments list
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    List<android.app.Fragment> fragments = fManager.getFragments();
                    if (fragments != null && !fragments.isEmpty()) {

                        for (android.app.Fragment current : fragments) {
                            // check that fragment is of type DialogFragment
                            if (current instanceof android.app.DialogFragment) {
                                // check that displayed view is a child of the fragment root
                                if (current.getView() != null && displayed.equals(current.getView().getRootView())) {
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        return false;
    }

    /**
     * If the target view have a parent view, remove the view from it.
     *
     * @param targetView is view that needed to be removed
     */
    public static void removeFromParent(View targetView) {
        try {
            if (targetView != null && targetView.getParent() != null) {
                ((ViewGroup) targetView.getParent()).removeView(targetView);
            }
        } catch (Exception e) {
            WalkMeLog.error("failed to remove view from decor: %s", e.getMessage());
        }
    }

    /**
     * The web view that shows the given view: the view itself when it is one, else its closest
     * WebView ancestor.
     */
    public static View getWebViewContainer(View view) {
        return view instanceof WebView ? view : findAncestorOfType(view, WebView.class);
    }

    public static Window.Callback getWindowCallback(View v) {
        try {
            Field winField = v.getClass().getDeclaredField("mWindow");
            winField.setAccessible(true);
            Window window = (Window) winField.get(v);
            if (window != null) {
                return window.getCallback();
            }
        } catch (Exception e) {
            // Views whose class lacks mWindow are expected here and are not logged.
            if (!(e instanceof NoSuchFieldException)) {
                WalkMeLog.error(e.getMessage());
            }
        }

        return null;
    }
}
