/*
 * Static helpers for working on the running app's views: converting between window percentages and
 * pixels, building a styled input field, finding the current activity and target views, chaining
 * accessibility focus order, and composing a JPEG screenshot with the target outlined and an open
 * dialog drawn over a dimmed backdrop. There are also small encoding, hashing and number-parsing
 * utilities. The methods share no state. The size conversions depend on ViewUtils2.getWindowSize,
 * and screenshots depend on SdkController supplying app config and a current activity.
 * findFocusableView delegates to setAccessibilityOrder, which hands nested groups to
 * setAccessibilityOrderRecursive and gets back the last view it numbered.
 */
package abbi.io.abbisdk;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

/**
 *
 * all View runtime manipulation functions
 */
public class ViewHelper {

    /**
     * Scales a percentage of the window to pixels along "x" (width) or "y" (height); e.g. 50 with
     * "x" on a 1080-wide window gives 540. Any other axis string returns the input truncated to
     * int.
     */
    public static int toScreenPixels(float originalSize, String xOrY){
        float percent = originalSize;
        if (xOrY.equals("x")){
            percent = (percent * ViewUtils2.getWindowSize().x) / 100;
        }
        if (xOrY.equals("y")){
            percent =   (percent * ViewUtils2.getWindowSize().y) / 100;
        }
        return (int) percent;
    }

    /**
     * Holder returned by createInputField so callers can add the wrapper to a layout and still
     * reach the text field inside it.
     */
    public static class InputContainer{
        public LinearLayout layout;
        public EditText editText;

        public InputContainer(LinearLayout layout, EditText editText) {
            this.layout = layout;
            this.editText = editText;
        }

        public EditText getEditText() {
            return editText;
        }

        public LinearLayout getLayout() {
            return layout;
        }
    }

    /**
     * Turns a size string into pixels. "px" values for position, size, edge and fontSize keys go
     * through ViewUtils2.dpToPxPrecise. "%" values for x/width or y/height are taken as a share of
     * rtf, e.g. "50%" for width with rtf 400 gives 200. A null value gives 0, other keys keep the
     * raw number, and a value with neither suffix gives -1.
     */
    public static int parseDimension(String key, String value, int rtf) {
        String origin_value = value;

        if (value == null) {
            return 0;
        }
        double result = -1;

        if (origin_value.endsWith("px")) {
            value = value.replace("px", "");
            result = Double.parseDouble(value);

            if (key.equals("x") || key.equals("y") || key.equals("width") || key.equals("height") ||
                    key.equals("top") || key.equals("bottom") ||key.equals("left") ||key.equals("right")|| key.equals("fontSize")) {
                result = ViewUtils2.dpToPxPrecise(result);
            }
        }
        // This test runs on the value after any "px" was stripped, so a px value such as "10px"
        // (now "10") never enters this branch.
        if (value.endsWith("%")) {
            value = value.replace("%", "");
            result = Double.parseDouble(value);

            if (key.equals("x") || key.equals("width")) {
                result = (result * rtf) / 100;
            }
            if (key.equals("y") || key.equals("height")) {
                result = (result * rtf) / 100;
            }
        }

        // Fractions are truncated toward zero, so 33.7 becomes 33.
        return (int) result;
    }

    /**
     * create an input containing a EditText inside a vertical container
     */
    public static InputContainer createInputField(Context context, String hint , String defaultValue){
        // The field fills the wrapper's width with large side margins and a medium top margin; the
        // wrapper's height follows the field.
        LinearLayout layout = new LinearLayout(context);

        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        layout.setLayoutParams(layoutParams);
        layout.setOrientation(LinearLayout.VERTICAL);
        EditText editText = new EditText(context);
        editText.setMaxLines(1);
        editText.setSingleLine();
        LinearLayout.LayoutParams editTextParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        editTextParams.setMargins(Theme.SPACING_LARGE,Theme.SPACING_MEDIUM,Theme.SPACING_LARGE,0);
        editText.setLayoutParams(editTextParams);
        editText.setHint(hint);
        // With a default value, the cursor is placed after its last character so typing appends to
        // it.
        if(!TextUtils.isEmpty(defaultValue)) {
            editText.setText(defaultValue);
            editText.setSelection(defaultValue.length());
        }


        // Text uses the theme's dark color, while the hint shares the light border color.
        editText.setTextColor(Color.parseColor(Theme.TEXT_DARK));
        int borderColor = Color.parseColor(Theme.BORDER_LIGHT);
        editText.setHintTextColor(borderColor);
        editText.setPadding(Theme.SPACING_SMALL, Theme.SPACING_SMALL, Theme.SPACING_SMALL , Theme.SPACING_SMALL);
        editText.setBackgroundColor(Color.WHITE);
        // Focus is requested on the new field before it is attached to any window.
        editText.requestFocus();
        // A rectangle with a 1px border in the light border color and corner radius 2 becomes the
        // field's background, giving it an outlined look.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setStroke(1, borderColor);
        gradientDrawable.setCornerRadius(2);
        ViewUtils2.setViewBackground(editText, gradientDrawable);
        layout.addView(editText);
        return new InputContainer(layout , editText);
    }

    /**
     * Reads the private mActivities map of the process's ActivityThread by reflection and returns
     * the activity of the first record whose paused flag is false. It returns null if no record
     * qualifies or any reflective step throws, since every failure is only logged.
     */
    public static Activity getCurrentActivity() {
        Activity activity = null;

        try {
            //ActivityThread.currentActivityThread()
            Class at = Class.forName("android.app.ActivityThread");
            Method currentActivityThread = at.getMethod("currentActivityThread");

            Object o = currentActivityThread.invoke(null);

            Field activitiesField = at.getDeclaredField("mActivities");
            activitiesField.setAccessible(true);

            Map activities = (Map) activitiesField.get(o);

            // pick the first activity record that is not paused
            for(Object activityRecord : activities.values()){
                Class activityRecordClass = activityRecord.getClass();
                Field pausedField = activityRecordClass.getDeclaredField("paused");
                pausedField.setAccessible(true);

                if(!pausedField.getBoolean(activityRecord)){
                    Field activityField = activityRecordClass.getDeclaredField("activity");
                    activityField.setAccessible(true);
                    activity = (Activity)activityField.get(activityRecord);
                    WalkMeLog.debug("===getActivity  , activity found :" + activity.toString());

                    break;
                }
            }

        } catch(Exception e){
            WalkMeLog.debug("===ERR Failed getActivity  , msg : " + e.getLocalizedMessage());

        }
        return  activity;
    }

    /**
     * inSampleSize 2 decodes at half width and half height, a quarter of the pixels. Null data
     * gives null, and BitmapFactory also yields null for bytes it can't decode.
     */
    public static Bitmap decodeBitmap(byte[] imageData) {
        if(imageData != null) {
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inSampleSize = 2;
            return BitmapFactory.decodeByteArray(imageData, 0, imageData.length , options);
        }

        return null;
    }

    /**
     *
     * use the element's mapped view path to find the view:
     * if the first mapped view matches or is suspected, resolve it directly,
     * otherwise descend from the root by the saved child indexes
     *
     */
    public static View resolveViewPath(View currentActivityFirstRoot , ElementInfo targetElement) {
        // Both the element and its mapped-view list must be present; otherwise the result is null.
        if(targetElement != null && targetElement.getMappedViews() != null) {
            MappedView firstParentView = targetElement.getMappedViews().get(0);

            // When the first entry's id matches the root's id, the root itself is the target.
            int targetId = currentActivityFirstRoot.getId();
            if(firstParentView.matchesId(targetId)) {
                WalkMeLog.debug("Item has no sons.");
                return currentActivityFirstRoot;
            }

            // A suspected entry is found by its own tree search rather than by stored indexes.
            if(firstParentView.isSuspected()) {
                return firstParentView.findViewInTree(currentActivityFirstRoot);
            }

            View currentView = currentActivityFirstRoot;
            //check saved indexes
            int maxSaved = targetElement.getMappedViews().size();

            // Entries from the last down to index 1 are applied as child indexes starting at the
            // root, so with three entries the result is root.getChildAt(e2).getChildAt(e1). Entry
            // 0 only serves the checks above, and each view on the way must be a ViewGroup for the
            // cast to hold.
            for (int i = maxSaved-1; i > 0; i--) {
                MappedView mappedView = targetElement.getMappedViews().get(i);
                currentView =   ((ViewGroup)currentView).getChildAt(mappedView.getIndexOfChild());
            }

            return currentView;

        }
        return null;
    }

    /**
     * Picks the last OverlayView child of a ViewGroup, or the group itself when it has none, and
     * numbers its focusable views for accessibility starting at targetId. It returns the last view
     * numbered, which is null if none is focusable. A non-group view comes back unchanged; if
     * targetId is not an integer, the error is logged and the view chosen so far is returned.
     */
    public static View findFocusableView(View view, String targetId) {
        try {
            if(view instanceof  ViewGroup) {
                ViewGroup vg = ((ViewGroup)view);
                for(int i=0;i<vg.getChildCount();i++) {
                    View v  = vg.getChildAt(i);
                    if (v instanceof OverlayView ) {
                        view = v;
                    }
                }
            } else {
                return view;
            }

            view = setAccessibilityOrder(((ViewGroup) view) , Integer.parseInt(targetId));
        } catch (Exception e) {
            WalkMeLog.error("failed to get Accessibility View To Focus " + e.getMessage());
        }

        return view;
    }

    /**
     * Numbers the focusable children in order. The first gets the given id; each later one gets
     * the previous id plus one and is set to be read before the previous view, so with id 100 the
     * second focusable view gets 101 and is visited ahead of 100. That chaining happens only on
     * API 22 and above. Non-focusable groups are walked by setAccessibilityOrderRecursive, and the
     * last view in the chain is returned.
     */
    public static View setAccessibilityOrder(ViewGroup rootView, int íd) {
        View topViewPointer = null;
        try {
            for (int i = 0, count=rootView.getChildCount(); i < count; i++) {
                View view = rootView.getChildAt(i);
                // CTA views without an id are skipped
                if(view instanceof PromotionCallbacks) {
                    long id = ((PromotionCallbacks) view).getCtaId();
                    if(id == -1) {
                        continue;
                    }
                }

                if (view.isFocusable()) {
                    if(topViewPointer == null) {
                        view.setId(íd);
                        topViewPointer  = view;
                    } else {
                        if (Build.VERSION.SDK_INT >= 22) {
                            int newId = topViewPointer.getId() + 1;
                            view.setId(newId);
                            view.setAccessibilityTraversalBefore(topViewPointer.getId());
                            topViewPointer  = view;
                        }
                    }
                } else if (view instanceof ViewGroup) {
                    // The nested walk continues from the last numbered view, or starts at the
                    // given id if nothing has been numbered yet.
                    int id = (topViewPointer != null) ? topViewPointer.getId() : íd;
                    topViewPointer = setAccessibilityOrderRecursive((ViewGroup) view, id, topViewPointer );
                }
            }
        } catch (Exception e) {
            WalkMeLog.error("failed to setAccessibilityOrder "+ e.getMessage());
        }
        return topViewPointer;
    }

    /**
     * Numbers a nested group the same way as setAccessibilityOrder, except that children are
     * visited from last to first and CTA views are not skipped. targetId is used only while
     * topViewPointer is still null, and the updated chain end is handed back to the caller.
     */
    public static View setAccessibilityOrderRecursive(ViewGroup rootView, int targetId, View topViewPointer ) {
        try {
            for (int i = rootView.getChildCount() - 1; i >= 0; i--) {

                View view = rootView.getChildAt(i);

                if (view.isFocusable()) {
                    if(topViewPointer == null) {
                        view.setId(targetId);
                        topViewPointer  = view;
                    } else {
                        if (Build.VERSION.SDK_INT >= 22) {
                            int newId = topViewPointer.getId() + 1;
                            view.setId(newId);
                            view.setAccessibilityTraversalBefore(topViewPointer.getId());
                            topViewPointer = view;

                        }
                    }
                } else if (view instanceof ViewGroup) {
                    int id = (topViewPointer != null) ? topViewPointer.getId() : targetId;
                    topViewPointer = setAccessibilityOrderRecursive((ViewGroup) view, id, topViewPointer );
                }
            }
        } catch (Exception e) {
            WalkMeLog.error("failed to set Accessibility Order " + e.getMessage());
        }
        return topViewPointer;
    }

    /**
     * Builds an ImageButton whose image is loaded from src by the shared AssetsCache, with equal
     * padding on all sides.
     */
    public static ImageButton createImageButton(int padding, String src, Context context) {
        ImageButton imageButton = new ImageButton(context);
        AssetsCache.getInstance().loadImage(src, imageButton);
        imageButton.setPadding(padding, padding, padding, padding);

        return imageButton;
    }

    /**
     * Same as createImageButton but for an ImageView; params are applied only when non-null.
     */
    public static ImageView createImageView(int padding, String src, ViewGroup.LayoutParams params, Context context) {
        ImageView imageView = new ImageView(context);
        AssetsCache.getInstance().loadImage(src, imageView);

        if (params != null) {
            imageView.setLayoutParams(params);
        }
        imageView.setPadding(padding, padding, padding, padding);

        return imageView;
    }

    /**
     * Decodes Base64 text, reads the bytes as UTF-8 and parses them as a JSON object. Null input,
     * bad Base64 or invalid JSON all give null.
     */
    public static JSONObject decodeBase64Json(String input) {
        try {
            byte[] data = Base64.decode(input.getBytes(Charset.defaultCharset()), Base64.DEFAULT);
            String text = new String(data, "UTF-8");

            return new JSONObject(text);
        } catch (Exception ignore) {}

        return null;
    }

    /**
     * Draws the modal view into a mutable copy of dialogBitmap, dims the whole target canvas, then
     * places the dialog image at the modal view's screen position so it sits undimmed on top.
     * Errors are logged and leave the canvas as drawn so far.
     */
    public static void drawDialogOnCanvas(Canvas canvas, Bitmap dialogBitmap, View modalView) {
        try {
            Bitmap.Config bitmapConfig = dialogBitmap.getConfig();
            // set default bitmapConfig if none
            if(bitmapConfig == null) {
                bitmapConfig = Bitmap.Config.ARGB_8888;
            }
            // draw on a mutable copy of the bitmap
            Bitmap mutableBitmap = dialogBitmap.copy(bitmapConfig, true);

            Canvas dialogCanvas = new Canvas(mutableBitmap);
            dialogCanvas.drawColor(Color.WHITE, PorterDuff.Mode.DARKEN);

            modalView.draw(dialogCanvas);

            // DARKEN keeps the darker of each pixel and light gray, so the backdrop is dimmed
            // before the dialog is drawn over it.
            canvas.drawColor(Color.LTGRAY, PorterDuff.Mode.DARKEN);

            final int[] modalViewLocation = ViewUtils.getScreenLocation(modalView);

            canvas.drawBitmap(mutableBitmap, modalViewLocation[0], modalViewLocation[1], null);
        } catch (Exception e) {
            WalkMeLog.error("failed to add dialog to screen " + e.getMessage());
        }
    }

    /**
     * note that this will only take screenshot if its allowed by application configuration
     */
    public static byte[] takeScreenshot(RectF rectBounds) {
        // Returns null when there is no app config, the screenshot mode is "off", there is no
        // current activity or decor view, or any step throws.
        byte[] result = null;
        try {
            AppConfig appConfig = SdkController.getInstance().getAppData();
            if(appConfig != null) {
                //check screenshot config
                String screenshotMode = appConfig.getScreenshotMode();
                if(!screenshotMode.equals("off")) {
                    // find activity
                    Activity currentActivity = SdkController.getInstance().getCurrentActivity();
                    if (currentActivity != null) {
                        //get main window
                        View currentRootView = currentActivity.getWindow().peekDecorView();
                        if (currentRootView == null)
                            return result;

                        //get root content view
                        ViewGroup viewStub = (ViewGroup)(currentRootView.getRootView());
                        // The decor view's first child is drawn as the main content, and its size
                        // sets the screenshot size.
                        View viewGroup = viewStub.getChildAt(0);

                        //get dialog view
                        ViewGroup viewDialogStub = (ViewGroup)(ViewUtils2.findTargetRootView(currentActivity, true));
                        View dialogViewGroup = viewDialogStub.getChildAt(0);

                        //get activity size
                        int width =  viewGroup.getWidth();
                        int height = viewGroup.getHeight();
                        //create empty bitmap to hold the screenshot
                        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

                        int dialogWidth = 0;
                        int dialogHeight = 0;

                        Bitmap dialogBitmap = null;
                        // If the root found for dialogs has a different first child than the
                        // content root, a dialog is on screen and is composed over the content.
                        final boolean modalViewAppeared = viewGroup != dialogViewGroup;
                        if(modalViewAppeared) {
                            dialogWidth = dialogViewGroup.getWidth();
                            dialogHeight = dialogViewGroup.getHeight();

                            //create dialog bitmap
                            dialogBitmap = Bitmap.createBitmap(dialogWidth, dialogHeight, Bitmap.Config.ARGB_8888);
                        }

                        //add the root composition content bitmap into the canvas
                        Bitmap.Config bitmapConfig = bitmap.getConfig();
                        // set default bitmapConfig if none
                        if(bitmapConfig == null) {
                            bitmapConfig = Bitmap.Config.ARGB_8888;
                        }
                        // draw on a mutable copy of the bitmap
                        Bitmap mutableBitmap = bitmap.copy(bitmapConfig, true);
                        Canvas canvas = new Canvas(mutableBitmap);
                        canvas.drawColor(Color.WHITE);
                        viewGroup.draw(canvas);
                        //add the dialog bitmap on top of it
                        if(modalViewAppeared) {
                            drawDialogOnCanvas(canvas, dialogBitmap, dialogViewGroup);
                        }

                        // target bounds
                        Paint srcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
                        // The target rectangle is outlined in red with a 10px stroke so it stands
                        // out in the image.
                        srcPaint.setColor(Color.RED);
                        srcPaint.setStrokeWidth(10);

                        srcPaint.setStyle(Paint.Style.STROKE);

                        canvas.drawRect(rectBounds , srcPaint);

                        result = compressToJpeg(mutableBitmap);
                    }
                }
            }

        } catch (Exception e) {
            WalkMeLog.error("failed to take a screenshot " + e.getMessage());
        }
        return result;
    }

    public static byte[] compressToJpeg(Bitmap targetBitmap) {
        //take screenshot format jpeg , quality 100
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        targetBitmap.compress(Bitmap.CompressFormat.JPEG, 100, stream);
        return stream.toByteArray();
    }

    /**
     * Inverse of toScreenPixels: a pixel value along "x" or "y" becomes a percentage of the
     * window, e.g. 540 on a 1080-wide window gives 50. Any other type returns the value unchanged,
     * as does any thrown error after it is logged.
     */
    public static float toPercent(float value, String type) {
        try {
            if (type.equals("x")){
                value = (value * 100) / ViewUtils2.getWindowSize().x;
            }
            if (type.equals("y")){
                value = (value * 100) / ViewUtils2.getWindowSize().y;
            }
        } catch (Exception e) {
            WalkMeLog.error("Failed to convert px to % " + e.getMessage());
        }

        return value;
    }

    /**
     * Android's DEFAULT flag wraps long output and ends it with a newline, so callers comparing or
     * embedding the result must allow for that. A null input throws inside the try and gives null.
     */
    public static String base64Encode(String sessionId) {

        String encoded = null;
        try {
            encoded = Base64.encodeToString(sessionId.getBytes("UTF-8"), Base64.DEFAULT);
        } catch (Exception e) {
            WalkMeLog.error("base64encode Exception: " + e);
        }

        return encoded;
    }

    /**
     * Collects the text inside the parentheses after each of the three interaction names, grouped
     * by the order of the names list rather than their order in the input:
     * "ELEMENT_IS_INTERACTED(a) ELEMENT_WAS_INTERACTED(b)" gives [b, a]. The lazy match stops at
     * the first closing parenthesis, so nested parentheses are cut short. Null or empty input
     * gives an empty list.
     */
    public static List<String> extractInteractionArgs(String methodName) {
        // Create a list to store the arguments
        List<String> argumentsList = new ArrayList<>();

        String[] methods = new String[]{"ELEMENT_WAS_INTERACTED" , "ELEMENT_WAS_NOT_INTERACTED" , "ELEMENT_IS_INTERACTED"};

        for(String startMethodName : methods) {
            if (!TextUtils.isEmpty(methodName) && methodName.contains(startMethodName)) {
                Pattern pattern = Pattern.compile(startMethodName + "\\((.*?)\\)");
                Matcher matcher = pattern.matcher(methodName);
                while (matcher.find()) {
                    String extractedArgument = matcher.group(1); // Group 1 contains the extracted argument
                    argumentsList.add(extractedArgument);
                }
            }
        }

        return argumentsList;
    }

    /**
     * Hashes the input's default-charset bytes with SHA-512 and returns 128 lowercase hex
     * characters, or null if the digest fails.
     */
    public static String sha512Hex(final String input) {
        String results = null;
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-512");

            byte[] hashBytes = md.digest(input.getBytes(Charset.defaultCharset()));
            // Convert the hash bytes to a hexadecimal string representation
            StringBuilder hexString = new StringBuilder();
            for (int i = 0; i < hashBytes.length; i++) {
                // Adding 0x100 forces three hex digits, and substring(1) drops the leading 1,
                // zero-padding each byte: 0x0a becomes 266, then "10a", then "0a".
                String hex = Integer.toString((hashBytes[i] & 0xff) + 0x100, 16).substring(1);
                hexString.append(hex);
            }

            results = hexString.toString();
        } catch (Exception e) {
            WalkMeLog.error("failed to generate sha512 " + e.getMessage());
        }
        return results;
    }

    /**
     * Drops the query part from the first "?" and URL-encodes the rest as UTF-8, e.g.
     * "page/home?tab=1" becomes "page%2Fhome". Null gives null, and an encoding failure returns
     * the input as given.
     */
    public static String getScreenNameFromUrl(String s) {
        if (s == null) {
            return null;
        }

        try {
            String url = s;
            int pos = url.indexOf("?");

            if (pos != -1) {
                url = url.substring(0, pos);
            }

            return URLEncoder.encode(url, "utf-8");
        } catch (Exception e) {
            WalkMeLog.error("getScreenNameFromURL: error parsing webview url" + e.getMessage());
        }

        return s;
    }

    /**
     * Reports whether the activity shows a usable action bar. A platform action bar counts only
     * when it has no custom view, and an AppCompatActivity counts when its support action bar
     * exists. Any other activity is probed by reflection for a public getSupportActionBar method.
     * Null activities and any errors give false.
     */
    public static  boolean isActionBarActivity(Activity activity) {
        if(activity == null) return false;

        boolean result;
        try {
            ActionBar actionBar = activity.getActionBar();
            if(actionBar != null) {
                result = (actionBar.getCustomView() == null);
            } else if (activity instanceof AppCompatActivity) {
                AppCompatActivity appCompatActivity = ((AppCompatActivity)activity);
                androidx.appcompat.app.ActionBar supportActionBar = appCompatActivity.getSupportActionBar();
                result = (supportActionBar != null);
            } else {
                //try and check using this hook
                try {
                    Method getSupportActionBar = activity.getClass().getMethod("getSupportActionBar");
                    if (getSupportActionBar != null) {
                        Object invoke = getSupportActionBar.invoke(activity);
                        result = (invoke != null);
                    } else {
                        result = false;
                    }
                } catch (Throwable ignored) {
                    result = false;
                }
            }
        } catch (Exception e) {
            WalkMeLog.error("==ERR isActionBarActivity " + e.getLocalizedMessage());
            result = false;
        }

        return result;
    }

    /**
     * True only when the permission is granted to this app's own package; errors are logged and
     * give false.
     */
    public static boolean hasPermission(Context context, String permission) {
        boolean result = false;

        try {
            PackageManager pm = context.getPackageManager();
            result = (pm.checkPermission(permission, context.getPackageName())
                    == PackageManager.PERMISSION_GRANTED);
        } catch (Exception e) {
            WalkMeLog.error("Failed to check permissions [" + permission + "] , " + e.getMessage());
        }

        return result;
    }

    /**
     * Accepts Java-style number literals: an optional leading minus, then either 0x with at least
     * one hex digit, or digits with at most one decimal point before an optional exponent and
     * sign, ending in a digit or one type suffix. For example, "1.5e-3", "12L", "1.5f" and "-0x1F"
     * pass, while "0x", "1e" and "-" fail.
     */
    public static boolean isNumeric(String str) {
        if ("".equals(str)) {
            return false;
        }
        char[] arr = str.toCharArray();
        int length = arr.length;
        int start = (arr[0] == '-') ? 1 : 0;

        // hexadecimal number: 0x followed by at least one hex digit
        if (length > start + 1 && arr[start] == '0' && arr[start + 1] == 'x') {
            int i = start + 2;
            if (i == length) {
                return false;
            }
            for (; i < arr.length; i++) {
                if ((arr[i] < '0' || arr[i] > '9') &&
                        (arr[i] < 'a' || arr[i] > 'f') &&
                        (arr[i] < 'A' || arr[i] > 'F')) {
                    return false;
                }
            }
            return true;
        }

        // allowSigns is true only right after an exponent marker, foundDigit tracks whether a
        // digit has appeared since the last sign, and hasExp and hasDecPoint forbid a second
        // exponent or a point after one.
        int lastIndex = length - 1;
        boolean allowSigns = false;
        boolean foundDigit = false;
        boolean hasExp = false;
        boolean hasDecPoint = false;
        int i = start;

        // scan up to the last char, or also the last one while a digit is still expected after an exponent
        for (; i < lastIndex || (i < lastIndex + 1 && allowSigns && !foundDigit); i++) {
            if (arr[i] >= '0' && arr[i] <= '9') {
                allowSigns = false;
                foundDigit = true;
            } else if (arr[i] == '.') {
                if (hasDecPoint || hasExp) {
                    return false;
                }
                hasDecPoint = true;
            } else if (arr[i] == 'e' || arr[i] == 'E') {
                if (hasExp) {
                    return false;
                }
                // An exponent needs a digit before it, so "e5" fails.
                if (!foundDigit) {
                    return false;
                }
                allowSigns = true;
                hasExp = true;
            } else if (arr[i] == '+' || arr[i] == '-') {
                if (!allowSigns) {
                    return false;
                }
                // A sign after the exponent resets foundDigit, so the exponent still needs its own
                // digit.
                allowSigns = false;
                foundDigit = false;
            } else {
                return false;
            }
        }

        // The last character is judged apart from the loop: a digit ends a valid number, and a d/f
        // suffix is accepted only when a digit was seen and no sign is pending.
        if (i < arr.length) {
            if (arr[i] >= '0' && arr[i] <= '9') {
                return true;
            }

            if (arr[i] == 'e' || arr[i] == 'E') {
                return false;
            }

            if (!allowSigns && (arr[i] == 'd' || arr[i] == 'D' || arr[i] == 'f' || arr[i] == 'F')) {
                return foundDigit;
            }

            // A long suffix is rejected after an exponent, so "1e5L" fails even though "1e5"
            // passes.
            if (arr[i] == 'l' || arr[i] == 'L') {
                return foundDigit && !hasExp;
            }
            return false;
        }

        // Reached only when the loop consumed every character, e.g. "-", where no digit follows
        // the sign, which gives false.
        return !allowSigns && foundDigit;
    }

}
