/*
 * Builds Android views for promotion elements from parsed style data and places them inside a
 * parent whose size comes from RelativeLayout.LayoutParams. createPromotionView parses an
 * element's style once, switches on the element type to build an image, text, choice, button,
 * nested step, delegated or rectangle view, then may wrap the result with a shadow holder and tags
 * it. The shared helpers run in a set order: text content, then effects and gravity; background,
 * then positioning. Positioning and background, and with them shadow and gradient sizing, all use
 * the same size rule: the style's zoom and offset strings are parsed against the parent's width
 * and height, and scale links the two sides when one of them is "auto".
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionStep;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Has only static methods and no fields, so nothing is shared between calls except what the called
 * helpers keep.
 */
public class PromotionViewFactory2 {
    /**
     * Joins two style values with "_" and maps six combinations to Typeface style constants. Order
     * does not matter for the pairs listed: "bold_italic" and "italic_bold" both give BOLD_ITALIC.
     * Any other combination, such as "none_none" or an unknown word, keeps NORMAL. A null value
     * becomes the text "null" in the concatenation, so it also ends in NORMAL. The element itself
     * must not be null.
     */
    public static int styleIndex(WidgetStyle element) {
        int typeFace = Typeface.NORMAL;

        switch (element.getGravity() + "_" + element.getAlign()) {
            case "bold_none":
                typeFace = Typeface.BOLD;
                break;
            case "none_italic":
                typeFace = Typeface.ITALIC;
                break;
            case "italic_bold":
                typeFace = Typeface.BOLD_ITALIC;
                break;
            case "italic_none":
                typeFace = Typeface.ITALIC;
                break;
            case "none_bold":
                typeFace = Typeface.BOLD;
                break;
            case "bold_italic":
                typeFace = Typeface.BOLD_ITALIC;
                break;
        }
        return typeFace;
    }

    /**
     * Works out the pixel size the image is loaded at, then hands the URL and view to the asset
     * cache. Width is the zoom string parsed against the parent width, or, when zoom is "auto",
     * the parsed offset height times scale. Height is the parsed offset, or, when offset is
     * "auto", the parsed zoom width divided by scale. Example: zoom "auto", offset parsing to 200
     * and scale 1.5 give width 300; zoom parsing to 300, offset "auto" and scale 1.5 give height
     * 200. createGradientShader and applyPositioning repeat the same two formulas, so they must be
     * changed together.
     */
    public static CtaImageView createSizedView(Context context, ViewGroup.LayoutParams params, RelativeLayout.LayoutParams parentParams, String url, WidgetStyle element) {
        CtaImageView imageView = new CtaImageView(context, element);
        imageView.setLayoutParams(params);
        int imageWidth = (element.getZoom().equals("auto")) ? ((int) (ViewHelper.parseDimension("height", element.getOffset(), parentParams.height) * element.getScale())) : (ViewHelper.parseDimension("width", element.getZoom(), parentParams.width));
        int imageHeight = (element.getOffset().equals("auto")) ? ((int) ((ViewHelper.parseDimension("width", element.getZoom(), parentParams.width)) / element.getScale())) : (ViewHelper.parseDimension("height", element.getOffset(), parentParams.height));
        AssetsCache.getInstance().loadImageResized(url, imageView, imageWidth, imageHeight);
        return imageView;
    }


    /**
     * Builds an image view with no style and loads the URL through the asset cache without a
     * target size, unlike createSizedView.
     */
    public static CtaImageView createTaggedView(Context context, ViewGroup.LayoutParams params, String url) {
        CtaImageView imageView = new CtaImageView(context, null);
        imageView.setLayoutParams(params);
        AssetsCache.getInstance().loadImage(url, imageView);
        return imageView;
    }


    /**
     * Builds a fixed 80 by 80 pixel close icon pinned to the parent's right edge with 20 pixel top
     * and right margins. The values are raw pixels, with no density conversion. The button carries
     * the close CTA, CTA id -1 and the given promotion id, not values from an element. On any
     * exception it logs and returns null, so callers must handle a null result.
     */
    public static CtaImageView createCloseButton(final Context context, final String promotionId, final PromotionCallbacks.Listener listener) {
        try {
            RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            closeParams.topMargin = 20;
            closeParams.rightMargin = 20;
            closeParams.width = 80;
            closeParams.height = 80;
            closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

            CtaImageView closeButton = createTaggedView(context, closeParams, ImageUrls.closeXIcon);

            closeButton.setCta("abbi://close");
            closeButton.setCtaId(-1L);
            closeButton.setPromotionId(promotionId);
            closeButton.setContentDescription("close");
            // The accessibility flag is copied only when app configuration is available; otherwise
            // the view keeps its own default.
            AppConfig appData = SdkController.getInstance().getAppData();
            if (appData != null) {
                closeButton.setAppAccessibilityEnabled(appData.isAccessibilityEnabled());
            }
            // Without a listener the button is still returned but is neither marked clickable nor
            // given a CTA listener here.
            if (listener != null) {
                closeButton.setClickable(true);
                closeButton.setCtaListener(listener);
            }

            // The same tag string that createPromotionView puts on each view it returns.
            closeButton.setTag("WALKME_VIEW");
            return closeButton;
        } catch (Exception e) {
            WalkMeLog.error("Failed creating 'X' button. for promotion: " + promotionId + " message: %s", e.getMessage());
        }
        return null;
    }


    /**
     * Returns a new bitmap, larger by the border value on every side, with the source clipped to a
     * rounded rectangle. Example: a 100x50 bitmap with border 4 gives a 108x58 output, with the
     * image drawn into (4,4)-(104,54). A null element gives border 0, and the radii come from a
     * zero border width. The source bitmap is not changed.
     */
    public static Bitmap roundCorners(Bitmap bitmap, WidgetStyle element) {

        int radius = (element != null) ? element.getBorderRadius() : 0;

        Bitmap out = Bitmap.createBitmap(bitmap.getWidth() + (radius * 2), bitmap.getHeight() + (radius * 2), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(out);

        Paint paint = new Paint();
        Rect rect = new Rect(radius, radius, bitmap.getWidth() + radius, bitmap.getHeight() + radius);
        RectF rectF = new RectF(rect);

        paint.setAntiAlias(true);
        // Keeps everything outside the mask fully transparent in the ARGB_8888 output.
        canvas.drawARGB(0, 0, 0, 0);
        // Only the mask's alpha matters for the SRC_IN step that follows, so any opaque colour
        // works here.
        paint.setColor(0xFF424242);

        float[] radii;
        // Per-corner radii hold eight values, an x and a y for each corner. Each is truncated to
        // int and converted from dp to px in place. Without corners, the border width in dp is
        // used for all eight.
        if (element != null && element.getCorners() != null) {
            radii = element.getCorners().getRadiiArray();
            for (int i = 0; i < radii.length; i++) {
                radii[i] = ViewUtils2.dpToPx((int) radii[i]);
            }
        } else {
            float borderRadius = ViewUtils2.dpToPx((element != null && element.getBorderWidth() != 0) ? element.getBorderWidth() : 0);
            radii = new float[]{borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius};
        }
        Path pathShape = new Path();
        pathShape.addRoundRect(rectF, radii, Path.Direction.CW);

        canvas.drawPath(pathShape, paint);
        // Must follow the mask draw: SRC_IN keeps source pixels only where the destination already
        // has alpha, so the bitmap shows only inside the rounded path.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, null, rect, paint);

        // A stroke is drawn only when the border value is positive and a background colour exists.
        // The border value sets the stroke width and the colour comes from getBackgroundColor. It
        // is drawn along the same path as the mask.
        if (element != null && element.getBorderRadius() > 0) {
            int strokeWidth = element.getBorderRadius();
            Paint strokePaint = new Paint();
            strokePaint.setStrokeWidth(strokeWidth);
            if (element.getBackgroundColor() != null) {
                strokePaint.setColor(element.getBackgroundColor());
                strokePaint.setStrokeCap(Paint.Cap.ROUND);
                strokePaint.setStyle(Paint.Style.STROKE);
                strokePaint.setAntiAlias(true);
                rectF.top = rectF.top - (radius / 2f);
                rectF.left = rectF.left - (radius / 2f);
                rectF.bottom = rectF.bottom + (radius / 2f);
                rectF.right = rectF.right + (radius / 2f);
                canvas.drawPath(pathShape, strokePaint);
            }
        }

        return out;
    }

    /**
     * Gives a shader sized to the element's computed image size, or null when the type or colours
     * are missing, the type is neither "linear" nor "radial", a radial gradient lacks a position,
     * or anything throws. Callers check for null and leave their paint unchanged. Colour stops are
     * spaced evenly because the positions array is null, and CLAMP repeats the end colours beyond
     * the gradient.
     */
    public static Shader createGradientShader(RelativeLayout.LayoutParams parentParams, WidgetStyle element, WidgetStyle.Gradient gradient) {
        try {
            if (gradient.getType() != null && gradient.getColorInts() != null) {
                int[] colors = gradient.getColorInts();
                int imageWidth = (element.getZoom().equals("auto")) ? ((int) (ViewHelper.parseDimension("height", element.getOffset(), parentParams.height) * element.getScale())) : (ViewHelper.parseDimension("width", element.getZoom(), parentParams.width));
                int imageHeight = (element.getOffset().equals("auto")) ? ((int) ((ViewHelper.parseDimension("width", element.getZoom(), parentParams.width)) / element.getScale())) : (ViewHelper.parseDimension("height", element.getOffset(), parentParams.height));
                if (gradient.getType().equals("linear")) {
                    // A linear gradient takes its start and end points, as four ints, from the
                    // angle and the computed width and height.
                    int[] points = ViewUtils2.getRotationInsets(gradient.getAngle(), imageWidth, imageHeight);
                    return new LinearGradient(points[0], points[1], points[2], points[3], colors, null, Shader.TileMode.CLAMP);
                } else if (gradient.getType().equals("radial") && gradient.getPosition() != null) {
                    int[] points = ViewUtils2.getAnchorPosition(gradient.getPosition(), imageWidth, imageHeight);
                    // The radial radius is the smaller of the parsed width and height. A position
                    // other than "center" multiplies it by 1.5. Example: 200 by 120 gives 120
                    // centred or 180 elsewhere.
                    int radius = Math.min(ViewHelper.parseDimension("width", element.getZoom(), parentParams.width), ViewHelper.parseDimension("height", element.getOffset(), parentParams.height));
                    if (gradient.getPosition().equals("center")) {
                        return new RadialGradient(points[0], points[1], radius, colors, null, Shader.TileMode.CLAMP);
                    } else {
                        return new RadialGradient(points[0], points[1], (int) ((radius * 1.5)), colors, null, Shader.TileMode.CLAMP);
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLog.error("failed to create gradient color " + e.getMessage());
        }

        return null;
    }

    /**
     * Takes the font name from getBorderStyle. "roboto" in any case, together with a content mode,
     * picks a system sans-serif family by weight; any other name is loaded through FontCache. An
     * empty name, a failed load or an exception returns null. TextView.setTypeface(null, style)
     * then falls back to the default family with that style.
     */
    public static Typeface loadTypeface(Context context, WidgetStyle style) {
        Typeface tpf = null;
        try {
            String fontPath = style.getBorderStyle();
            if (!TextUtils.isEmpty(fontPath)) {
                if (fontPath.equalsIgnoreCase("roboto") && style.getContentMode() != null) {
                    tpf = resolveTypefaceByWeight(style.getContentMode());
                } else {
                    tpf = FontCache.getInstance().loadTypeface(context, fontPath);
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
        return tpf;
    }

    /**
     * Maps weight keywords to Android family names and creates a NORMAL-style typeface from them.
     * Lookup is case-sensitive, and an unknown key or null falls back to "sans-serif". Example:
     * "semibold" maps to "sans-serif-medium". The map is rebuilt on each call.
     */
    public static Typeface resolveTypefaceByWeight(String webTypeface) {

        Map<String, String> fontWeightMap = new HashMap<String, String>();
        fontWeightMap.put("ultralight", "sans-serif-thin");
        fontWeightMap.put("thin", "sans-serif-thin");
        fontWeightMap.put("semibold", "sans-serif-medium");
        fontWeightMap.put("medium", "sans-serif-medium");
        fontWeightMap.put("light", "sans-serif-light");
        fontWeightMap.put("bold", "sans-serif-bold");
        fontWeightMap.put("heavy", "sans-serif-black");
        fontWeightMap.put("black", "sans-serif-black");
        fontWeightMap.put("regular", "sans-serif");

        String typefaceFontName = (fontWeightMap.containsKey(webTypeface)) ? fontWeightMap.get(webTypeface) : "sans-serif";

        return Typeface.create(typefaceFontName, Typeface.NORMAL);
    }

    /**
     * Main entry point. Returns null for "mask", for any type not listed, for a "url" element that
     * yields no PromotionStep, and for any exception, which is logged. Every view it returns
     * carries the view tag. When the style has a drop shadow, the returned view is a holder layout
     * that contains the shadow frame and then the element view.
     */
    public static View createPromotionView(final Context context, WMPromotionObject step, ElementData element, RelativeLayout.LayoutParams parentParams, final PromotionCallbacks.Listener listener) {
        View view = null;
        try {
            // Parsed once; each branch and the shadow step below read this same style.
            final WidgetStyle style = ViewStyleParser.parseStyle(element.getStyle());
            switch (element.getType()) {
                case "mask":
                    return null;
                case "img":
                    RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    final String url = element.getUrl();
                    String contentDescription = null;

                    // An accessibility label is set only when the style has a description. The
                    // translated "accessibilityLabel" field is preferred, and the raw description
                    // is the fallback.
                    if (!TextUtils.isEmpty(style.getDescription())) {
                        contentDescription = TextResolver.getInstance().translateField(element.getTranslatableFields(), "accessibilityLabel");
                        if (TextUtils.isEmpty(contentDescription)) {
                            contentDescription = style.getDescription();
                        }
                    }

                    // Only URLs ending in "gif" (case-sensitive) try RemoteImageView. If building
                    // it throws, view is reset to null so the static image path below takes over.
                    // A null URL throws here, and the outer catch returns null.
                    if (url.endsWith("gif")) {
                        try {
                            view = new RemoteImageView(context, null, style, url);
                            view.setLayoutParams(imageParams);
                            applyPositioning(view, imageParams, parentParams, style);
                            if (!TextUtils.isEmpty(contentDescription)) {
                                view.setContentDescription(contentDescription);
                                view.setFocusable(true);
                            }
                            ((RemoteImageView) view).setScaleType(style.getScaleType());
                            view.setAlpha((style.getOpacity() != null) ? style.getOpacity() : 1.0f);
                        } catch (Exception e) {
                            WalkMeLog.error(e.getMessage());
                            view = null;
                        }
                    }

                    // Static images, and GIFs that failed above, load through createSizedView at
                    // the computed size. applyPositioning then writes the final width, height and
                    // margins into the same imageParams the view already holds.
                    if (view == null) {
                        view = createSizedView(context, imageParams, parentParams, url, style);
                        ((CtaImageView) view).setScaleType(style.getScaleType());
                        view.setAlpha((style.getOpacity() != null) ? style.getOpacity() : 1.0f);
                        applyPositioning(view, imageParams, parentParams, style);
                        if (!TextUtils.isEmpty(contentDescription)) {
                            view.setContentDescription(contentDescription);
                            view.setFocusable(true);
                        }
                    }

                    break;
                case "text":
                    // Plain text view. Content, background and positioning all come from
                    // applyTextContent.
                    view = new TextView(context);
                    applyTextContent(context, (TextView) view, element, style , step, parentParams , listener);
                    break;

                case "radio-item":
                    // The radio indicator is resized to a square half the size of dpToPx of the
                    // font size. Example: a font size of 32 gives dpToPx(32) / 2 for both sides.
                    view = new AppCompatRadioButton(context);
                    applyTextContent(context, (TextView) view, element, style, step , parentParams , listener);
                    setButtonIndicator(context, (CompoundButton) view, android.R.attr.listChoiceIndicatorSingle, ViewUtils2.dpToPx((int) style.getFontSize()) / 2);
                    break;

                case "checkbox-item":
                    view = new AppCompatCheckBox(context);
                    applyTextContent(context, (TextView) view, element, style, step , parentParams , listener);
                    setButtonIndicator(context, (CompoundButton) view, android.R.attr.listChoiceIndicatorMultiple, ViewUtils2.dpToPx((int) style.getFontSize()) / 2);
                    break;

                case "btn":

                    // The framework style resource is passed straight to the CtaButton
                    // constructor.
                    CtaButton button = new CtaButton(context, null, android.R.style.Holo_ButtonBar);

                    // Button text prefers the translated "text" field and falls back to the
                    // element's own text. A null result throws at trim() in the plain-text path,
                    // and the outer catch returns null.
                    String buttonTxt = TextResolver.getInstance().translateField(element.getTranslatableFields(), "text");
                    if (TextUtils.isEmpty(buttonTxt)) {
                        buttonTxt = element.getText();
                    }

                    CharSequence description = null;
                    // Rich text is rendered as spans and skips applyFont. Plain text gets the
                    // custom font and bracketed resource lookup.
                    if (element.getRichText() != null) {
                        description = DeltaSpanner.buildSpannedText(element.getRichText(), step.getPromotionId(), listener);
                    } else {
                        applyFont(context, button, style);
                        description = resolveStringResource(context, buttonTxt.trim());
                    }

                    button.setText(description);
                    applyTextEffects(button, parentParams, style);

                    applyGravity(button, style);

                    // A font size of 0 keeps the button's default size. Any other value is
                    // converted with pxToDpPrecise and set in sp.
                    if (style.getFontSize() != 0) {
                        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewUtils2.pxToDpPrecise(style.getFontSize()));
                    }

                    // Color.parseColor throws on a malformed string, which drops the whole element
                    // through the outer catch.
                    if (style.getCaption() != null) {
                        button.setTextColor(Color.parseColor(style.getCaption().trim()));
                    }

                    applyBackground(button, parentParams, style);

                    // An animation URL is loaded into the button itself. With an accessibility
                    // label, the description is the label plus a space plus the resolved button
                    // text. Example: label "Play" and text "Start" give "Play Start".
                    if (style.getAnimation() != null && !TextUtils.isEmpty(style.getAnimation().getUrl())) {
                        button.setStyle(style.getAnimation());
                        String name = style.getAnimation().getUrl();
                        AssetsCache.getInstance().loadImage(name, button);
                        if (!TextUtils.isEmpty(style.getAnimation().getAccessibilityLabel())) {
                            String animValue = TextResolver.getInstance().translateField(element.getTranslatableFields(), "accessibilityLabel");
                            animValue = TextUtils.isEmpty(animValue) ? style.getAnimation().getAccessibilityLabel() : animValue;
                            button.setContentDescription(animValue + " " + resolveStringResource(context, buttonTxt.trim()));
                        }
                    }

                    // CTA data is set only for a non-empty CTA. The promotion id comes from the
                    // element's source id. The listener is attached only when one was passed.
                    if (!TextUtils.isEmpty(element.getCta())) {
                        button.setCta(element.getCta());
                        button.setCtaId(element.getCtaId());
                        button.setPromotionId(element.getSourceId());
                        if (listener != null) {
                            button.setCtaListener(listener);
                        }
                    }
                    // Clearing the transformation method removes any all-caps transformation the
                    // button style applies, so the text shows as resolved.
                    button.setTransformationMethod(null);

                    // Flags are ORed in rather than replaced, so an underline flag set by
                    // applyFont above survives.
                    button.setPaintFlags(button.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);

                    button.setFocusable(true);

                    view = button;
                    // A button without a CTA is kept and simply not reported as a submit button.
                    if ("abbi://submit".equals(element.getCta()) && listener instanceof SdkEventListener) {
                        ((SdkEventListener) listener).onError(button);
                    }
                    break;

                case "input":
                    // Input elements are built elsewhere. The result still gets the shadow
                    // wrapping and tag below.
                    view = PromotionViewFactory.createView(context, step, element, parentParams, listener);
                    break;
                case "url":
                    if (step instanceof WalkthroughPromotion) {
                        // For a WalkthroughPromotion, the object from getCurrentStep replaces
                        // the step. If that object is not a WMPromotionObject, the cast fails and
                        // no view is built.
                        step = (WMPromotionObject) (((WalkthroughPromotion) step).getCurrentStep());
                    }

                    // Only a PromotionStep produces a view here. For any other object, view stays
                    // null and the method returns null.
                    if(step instanceof PromotionStep) {
                        view = new PromotionView(context, (PromotionStep) step, style, element , listener);
                        applyBackground(view, parentParams, style);
                    }
                    break;
                case "group":
                     // Group elements are built by PromotionViewBuilder. The shadow and tag below
                     // still apply to its result.
                     view = PromotionViewBuilder.createPromotionView(context, step, element, parentParams, listener);
                    break;
                case "rect":
                    // The rectangle gets its fill, border and position from applyBackground. It
                    // gets no text.
                    view = new PromotionLayout2(context);
                    applyBackground(view, parentParams, style);
                    // CTA fields are set only for a non-empty CTA. The view becomes clickable and
                    // receives the listener and accessibility flag only when a listener is given.
                    if (!TextUtils.isEmpty(element.getCta())) {
                        ((PromotionLayout2) view).setCta(element.getCta());
                        ((PromotionLayout2) view).setCtaId(element.getCtaId());
                        ((PromotionLayout2) view).setPromotionId(element.getSourceId());
                        if (listener != null) {
                            view.setClickable(true);
                            ((PromotionLayout2) view).setCtaListener(listener);
                            AppConfig appData = SdkController.getInstance().getAppData();
                            if (appData != null)
                                ((PromotionLayout2) view).setAppAccessibilityEnabled(appData.isAccessibilityEnabled());

                        }
                        if (element.getCta().equals("abbi://none")) {
                            view.setFocusable(false);
                            view.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
                        }
                    }

                    // As with buttons, a rectangle without a CTA is kept.
                    if ("abbi://submit".equals(element.getCta()) && listener instanceof SdkEventListener) {
                        ((SdkEventListener) listener).onError((PromotionLayout2) view);
                    }
                    break;
            }


            // The shadow frame is added to the holder before the element, so RelativeLayout draws
            // it underneath. The holder fills its parent, and applyShadow sets the frame's own
            // size and margins. If wrapping throws, the unwrapped view is kept.
            if (view != null) {
                try {
                    if (style.getDropShadow() != null) {
                        RelativeLayout shadowHolder = new RelativeLayout(context);
                        RelativeLayout.LayoutParams holderParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                        shadowHolder.setLayoutParams(holderParams);
                        FrameLayout frame = new FrameLayout(context);
                        applyShadow(frame, parentParams, style);
                        shadowHolder.addView(frame);
                        shadowHolder.addView(view);
                        view = shadowHolder;
                    }
                } catch (Exception e) {
                    WalkMeLog.error("failed to add shadow " + e.getMessage());
                }
                // The tag goes on the outermost view, which is the holder when a shadow was added.
                view.setTag("WALKME_VIEW");
            }
        } catch (Exception e) {
            WalkMeLog.printException(e);
            return null;
        }
        return view;
    }


    /**
     * Text wrapped in square brackets is treated as a string resource name in the app's package.
     * Every "[" and "]" is removed first, so "[a]b]" becomes "ab". A resource that is found and
     * non-empty replaces the text. Otherwise the unbracketed name is returned. Text without
     * brackets is returned unchanged. A null input throws inside the try, so the method returns an
     * empty string.
     */
    public static String resolveStringResource(Context context, String txt) {
        String localizedString = "";
        try {
            if (txt.startsWith("[") && txt.endsWith("]")) {
                txt = txt.replace("[", "");
                txt = txt.replace("]", "");
                Resources res = context.getResources();
                int txtResourceId = res.getIdentifier(txt, "string", context.getPackageName());
                // getIdentifier returns 0 when no such resource exists, so the name is kept.
                if (txtResourceId > 0 ) {
                    localizedString = res.getString(txtResourceId);
                    if (!"".equals(localizedString)) {
                        txt = localizedString;
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLog.error("txt: %s. error: %s", txt, e.getMessage());
            return "";
        }
        return txt;
    }


    /**
     * Resolves a theme attribute to a resource id and loads that drawable from the system
     * resources, so only framework drawables resolve here. It wraps the drawable in a
     * LayerDrawable whose intrinsic width and height both report size. This makes the indicator
     * square at that size. Any failure is logged and leaves the button's existing indicator.
     */
    public static void setButtonIndicator(Context context, CompoundButton button, int listChoiceIndicatorId, final int size) {
        try {

            TypedValue typedValue = new TypedValue();
            Resources.Theme theme = context.getTheme();
            theme.resolveAttribute(listChoiceIndicatorId, typedValue, true);
            int res = typedValue.resourceId;
            Drawable radioBold;
            // Resources.getDrawable with a Theme argument exists from API 21. Older versions use
            // the theme-less overload.
            if (Build.VERSION.SDK_INT >= 21) {
                radioBold = android.content.res.Resources.getSystem().getDrawable(res, context.getTheme());
            } else {
                radioBold = android.content.res.Resources.getSystem().getDrawable(res);

            }

            if(radioBold != null) {
                LayerDrawable drawable = new LayerDrawable(new Drawable[]{radioBold}) {
                    @Override
                    public int getIntrinsicHeight() {
                        return size;

                    }

                    @Override
                    public int getIntrinsicWidth() {
                        return size;

                    }
                };
                button.setButtonDrawable(drawable);
            }

        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }

    }

    /**
     * Fills a TextView, radio button or checkbox from element data. Rich text becomes spans, with
     * link handling only when needed. Plain text gets a font, a resolved string, size, colour and
     * a multi-line layout. Both paths then call applyBackground, which also sets the view's layout
     * params and position. Accessibility hint, text effects and gravity are applied last to both
     * paths.
     */
    public static void applyTextContent(final Context context, final TextView textView, ElementData element, WidgetStyle style, WMPromotionObject step , RelativeLayout.LayoutParams parentParams , final PromotionCallbacks.Listener listener) {
        if (element.getRichText() != null) {
            SpannableStringBuilder richText = DeltaSpanner.buildSpannedText(element.getRichText(), step.getPromotionId(), listener);
            textView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
            textView.setText(richText);
            try {
                // LinkMovementMethod is installed only when at least one ClickableSpan exists. If
                // reading the spans fails, it is installed anyway so links remain tappable.
                Object[] spans = richText.getSpans(0, richText.length(), Object.class);
                for (Object span : spans) {
                    if (span instanceof ClickableSpan) {
                        textView.setMovementMethod(LinkMovementMethod.getInstance());
                        break;
                    }
                }
            }catch (Exception e) {
                WalkMeLog.error("failed to get all the objectSpans " + e.getMessage());
                textView.setMovementMethod(LinkMovementMethod.getInstance());
            }

            applyBackground(textView, parentParams, style);
            textView.setFocusable(true);
        } else {
            textView.setGravity(Gravity.CENTER);

            textView.setImeOptions(EditorInfo.IME_FLAG_NO_ENTER_ACTION);
            textView.setInputType(81);
            textView.setSingleLine(false);
            // setLines sets both minimum and maximum to 5, then setMaxLines raises the maximum.
            // The view is at least 5 lines tall and grows up to 10.
            textView.setLines(5);
            textView.setMaxLines(10);
            textView.setFocusable(true);
            textView.setTextScaleX(1.0f);
            textView.setLineSpacing(0f, 1.0f);

            applyFont(context, textView, style);

            // Same text lookup as buttons: the translated "text" field first, then the element
            // text, then bracketed resource resolution.
            String buttonTxt = TextResolver.getInstance().translateField(element.getTranslatableFields(), "text");
            if (TextUtils.isEmpty(buttonTxt)) {
                buttonTxt = element.getText();
            }

            buttonTxt = resolveStringResource(context, buttonTxt);

            textView.setText(buttonTxt);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewUtils2.pxToDpPrecise(style.getFontSize()));
            String color = style.getCaption();

            // Colours of two characters or fewer are ignored. Longer strings must still parse with
            // Color.parseColor, or an exception propagates to the caller.
            if (color != null && color.length() > 2) {
                textView.setTextColor(Color.parseColor(style.getCaption()));
            }

            applyBackground(textView, parentParams, style);
            // This runs after applyBackground, so with no getBackgroundColor value the view ends
            // with a transparent colour background.
            if (style.getBackgroundColor() == null) {
                textView.setBackgroundColor(Color.TRANSPARENT);
            }
        }

        // The hint is shown only while the text is empty. It prefers the translated
        // "accessibilityHint" and falls back to the description.
        if (!TextUtils.isEmpty(style.getDescription())) {
            String hint = TextResolver.getInstance().translateField(element.getTranslatableFields(), "accessibilityHint");
            if (TextUtils.isEmpty(hint)) {
                hint = style.getDescription();
            }
            textView.setHint(hint);
        }

        applyTextEffects(textView, parentParams, style);
        // applyGravity always sets gravity, so it overrides the CENTER set in the plain-text path.
        applyGravity(textView, style);
        textView.setPaintFlags(textView.getPaintFlags() | Paint.SUBPIXEL_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
    }

    /**
     * Applies the loaded typeface, which may be null and then means the default family, with the
     * style from styleIndex. When getBackground is "underline", the paint flags are replaced by
     * just the underline flag. This is why callers OR their anti-alias flags in afterwards.
     * Failures are logged and leave the current font.
     */
    public static void applyFont(Context context, TextView textView, WidgetStyle style) {
        String font = style.getBorderStyle();
        try {
            textView.setTypeface(loadTypeface(context, style), styleIndex(style));
            if ("underline".equals(style.getBackground())) {
                textView.setPaintFlags(Paint.UNDERLINE_TEXT_FLAG);
            }
        } catch (Exception e) {
            WalkMeLog.info("==ERR Failed to apply custom font [" + font + "] ==> Default Font" + e.getLocalizedMessage());
        }
    }

    /**
     * Gives the view a transparent rounded shape whose paint carries a shadow layer, and enlarges
     * and shifts the view so blur and offset fit. Corner radii are used as given, without dp
     * conversion. Software layering lets the paint's shadow layer render on a non-text shape. With
     * no drop shadow, nothing changes.
     */
    public static void applyShadow(View view, RelativeLayout.LayoutParams parentParams, WidgetStyle element) {

        WidgetStyle.Shadow shadow = element.getDropShadow();
        
        if (shadow != null) {
            LayerDrawable layerDrawable;
            ShapeDrawable shape = new ShapeDrawable();
            float[] radii;

            if (element.getCorners() != null) {
                radii = element.getCorners().getRadiiArray();
            } else {
                float borderRadius = (element.getBorderWidth() != 0) ? (element.getBorderWidth()) : 0;
                radii = new float[]{borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius};
            }
            // Extra room around the shape for the blurred shadow
            int inset = (int) (shadow.getBlurRadius() * 1.5);

            RoundRectShape roundRectShape = new RoundRectShape(radii, null, null);
            shape.setShape(roundRectShape);
            shape.getPaint().setColor(Color.TRANSPARENT);
            shape.getPaint().setShadowLayer(shadow.getBlurRadius(), shadow.getOffsetX(), shadow.getOffsetY(), shadow.getColorValue());
            view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            // Starts from the element's own size and margins, then grows the box and pulls its
            // margins out by the inset plus the offset on the side the shadow falls. Example:
            // inset 15, offsetX 4, offsetY -6 give width +34, height +36, left margin -15, top
            // -21, right -19 and bottom -15. Margins may become negative here.
            PromotionViewFactory2.applyPositioning(view, params, parentParams, element);
            params.width += (inset * 2) + (Math.abs(shadow.getOffsetX()));
            params.height += (inset * 2) + (Math.abs(shadow.getOffsetY()));
            params.setMargins(
                    params.leftMargin - (inset) - ((shadow.getOffsetX() < 0) ? Math.abs(shadow.getOffsetX()) : 0),
                    params.topMargin - (inset) - ((shadow.getOffsetY() < 0) ? Math.abs(shadow.getOffsetY()) : 0),
                    params.rightMargin - (inset) - ((shadow.getOffsetX() > 0) ? Math.abs(shadow.getOffsetX()) : 0),
                    params.bottomMargin - (inset) - ((shadow.getOffsetY() > 0) ? Math.abs(shadow.getOffsetY()) : 0)
            );
            view.setLayoutParams(params);

            // The layer insets mirror the margin changes, for example left 15, top 21, right 19
            // and bottom 15 in the case above. The shape lines up with the element's original
            // bounds while the shadow draws in the extra room.
            layerDrawable = new LayerDrawable(new Drawable[]{shape});
            layerDrawable.setLayerInset(0,
                    inset + ((shadow.getOffsetX() < 0) ? Math.abs(shadow.getOffsetX()) : 0),
                    inset + ((shadow.getOffsetY() < 0) ? Math.abs(shadow.getOffsetY()) : 0),
                    inset + ((shadow.getOffsetX() > 0) ? Math.abs(shadow.getOffsetX()) : 0),
                    inset + ((shadow.getOffsetY() > 0) ? Math.abs(shadow.getOffsetY()) : 0));
            ViewUtils2.setViewBackground(view, layerDrawable);

        }
    }

    /**
     * Writes width, height and margins into imageParams so the view sits inside a parent of
     * parentParams' size. Size comes from the style formulas shared with createSizedView. Any side
     * that is not positive falls back to the measured size. If parsing or measuring throws, the
     * view's current width and height are used, and these are zero before layout. Margins start
     * from the style offsets. Bottom, top, left and right margins, a reset rule, and vertical and
     * horizontal alignment keywords then adjust them in that order. Negative margin values count
     * as unset.
     */
    public static void applyPositioning(View view, RelativeLayout.LayoutParams imageParams, RelativeLayout.LayoutParams parentParams, WidgetStyle element) {
        int imageWidth = 0; int imageHeight = 0;
        int viewWidth = 0; int viewHeight = 0;
        int marginLeft = 0; int marginTop = 0 ;
        int offsetX = 0; int offsetY = 0;

        try {
            imageWidth = (element.getZoom().equals("auto")) ? ((int) (ViewHelper.parseDimension("height", element.getOffset(), parentParams.height) * element.getScale())) : (ViewHelper.parseDimension("width", element.getZoom(), parentParams.width));
            imageHeight = (element.getOffset().equals("auto")) ? ((int) ((ViewHelper.parseDimension("width", element.getZoom(), parentParams.width)) / element.getScale())) : (ViewHelper.parseDimension("height", element.getOffset(), parentParams.height));
            view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
            viewWidth = view.getMeasuredWidth();
            viewHeight = view.getMeasuredHeight();
        } catch (Exception e) {
            viewWidth = view.getWidth();
            viewHeight = view.getHeight();
        }

        if (imageWidth > 0 ) {
            imageParams.width = imageWidth;
            viewWidth = imageWidth;
        } else {
            imageParams.width = viewWidth;
        }

        if (imageHeight > 0) {
            imageParams.height = imageHeight;
            viewHeight = imageHeight;
        } else {
            imageParams.height = viewHeight;
        }

        offsetX = element.getOffsetX();
        offsetY = element.getOffsetY();
        marginLeft = offsetX;
        marginTop = offsetY;


        // Precedence: a bottom margin places the top edge, but an explicit top margin overrides
        // it. A right margin then places the left edge measured from the parent's right side.
        if (element.getMarginBottom() >= 0 ) {
            if (offsetY > 0) {
                marginTop = (parentParams.height - offsetY) - element.getMarginBottom();
            } else {
                marginTop = (parentParams.height - viewHeight) - element.getMarginBottom();
            }
        }
        if (element.getMarginTop() >= 0) {
            marginTop = element.getMarginTop();
        }
        if (element.getMarginLeft() >= 0 ) {
            marginLeft = element.getMarginLeft();
        }
        if (element.getMarginRight() >= 0) {
            marginLeft = (parentParams.width - viewWidth) - element.getMarginRight();
        }

        // When message, label, subtitle and hint are all set, both margins start at 0 before
        // alignment.
        if (element.getMessage() != null && element.getLabel() != null && element.getSubtitle() != null && element.getHint() != null) {
            marginTop = marginLeft = 0;
        }

        // Vertical alignment uses getMessage, or else getLink, and only when the view is shorter
        // than the parent. Unknown keywords leave the margin alone. Example: "middle" with parent
        // 800 and view 100 gives 350. The offset added after that is the subtitle parsed as "y"
        // when a message exists, and offsetY otherwise.
        if (viewHeight < parentParams.height) {
            String verticalAlign = (element.getMessage() != null) ? element.getMessage() : element.getLink();
            if (verticalAlign != null) {
                boolean applyOffset = false;
                switch (verticalAlign) {
                    case "top":
                        marginTop = 0;
                        applyOffset = true;
                        break;
                    case "middle":
                        marginTop = (parentParams.height / 2) - (viewHeight / 2);
                        applyOffset = true;
                        break;
                    case "bottom":
                        marginTop = parentParams.height - viewHeight;
                        applyOffset = true;
                        break;
                }
                if (applyOffset) {
                    String txt = element.getSubtitle();
                    marginTop += (element.getMessage() != null) ? ViewHelper.parseDimension("y", txt, parentParams.height):element.getOffsetY();
                }
            }
        }

        // Horizontal alignment mirrors the vertical rule. It uses getLabel or else getTitle, and
        // the hint parsed as "x" or else offsetX as the added offset.
        if (viewWidth < parentParams.width) {
            String textAlign = (element.getLabel() != null) ? element.getLabel() : element.getTitle();
            if (textAlign != null) {
                boolean applyOffset = false;
                switch (textAlign) {
                    case "left":
                        marginLeft = 0;
                        applyOffset = true;
                        break;
                    case "center":
                        marginLeft = (parentParams.width / 2) - (viewWidth / 2);
                        applyOffset = true;
                        break;
                    case "right":
                        marginLeft = parentParams.width - viewWidth;
                        applyOffset = true;
                        break;
                }
                if (applyOffset) {
                    String txt = element.getHint();
                    marginLeft += (element.getLabel() != null) ? ViewHelper.parseDimension("x", txt, parentParams.width):element.getOffsetX();
                }

            }
        }

        // Right and bottom margins take up the rest of the parent, so left plus width plus right
        // equals the parent width. Example: parent 400, width 100 and left 50 give right 250. A
        // side at least as large as the parent keeps a zero trailing margin.
        int marginRight = 0; int marginBottom = 0;
        if (parentParams.width > imageParams.width) {
            marginRight = parentParams.width - imageParams.width - Math.max(marginLeft, 0);
        }

        if (parentParams.height > imageParams.height) {
            marginBottom = parentParams.height - imageParams.height - Math.max(marginTop, 0);
        }
        // Negative left and top margins are clamped to 0 here, after the trailing margins were
        // computed from the clamped values.
        imageParams.setMargins(Math.max(marginLeft, 0), Math.max(marginTop, 0), marginRight, marginBottom);
    }

    /**
     * Sets text gravity from the alignment value. For "left" and "right", the matching side gets
     * padding from getDelay converted from dp to px, and every other side is set to 0. EditText
     * views skip vertical centring. Any other value centres the text and leaves padding untouched.
     * A null alignment value throws NullPointerException from the string switch.
     */
    public static void applyGravity(final TextView view, WidgetStyle element) {
        if (view != null && element != null) {
            switch (element.getTextAlign()) {
                case "left":
                    view.setGravity(view instanceof EditText ? Gravity.LEFT : Gravity.LEFT | Gravity.CENTER_VERTICAL);
                    view.setPadding(ViewUtils2.dpToPx(element.getDelay()), 0, 0, 0);
                    break;
                case "right":
                    view.setGravity(view instanceof EditText ? Gravity.RIGHT : Gravity.RIGHT | Gravity.CENTER_VERTICAL);
                    view.setPadding(0, 0, ViewUtils2.dpToPx(element.getDelay()), 0);
                    break;
                default:
                    view.setGravity(view instanceof EditText ? Gravity.CENTER_HORIZONTAL : Gravity.CENTER);
                    break;
            }
        }
    }

    /**
     * Text shadow is applied only when it has a colour. A border gradient becomes the text paint's
     * shader, so the glyphs are filled with a gradient sized from the element's computed
     * dimensions. A null shader leaves the paint unchanged.
     */
    public static void applyTextEffects(final TextView view, RelativeLayout.LayoutParams parentParams, WidgetStyle element) {
        if (element.getTextShadow() != null && element.getTextShadow().getColorValue() != null) {
            WidgetStyle.Shadow shadow = element.getTextShadow();
            view.getPaint().setShadowLayer(shadow.getBlurRadius(), shadow.getOffsetX(), shadow.getOffsetY(), shadow.getColorValue());
        }
        if (element.getBorderGradient() != null) {
            Shader shader = createGradientShader(parentParams, element, element.getBorderGradient());
            if (shader != null) {
                view.getPaint().setShader(shader);
            }
        }
    }

    /**
     * Builds up to two background layers and always positions the view, so every view passed in
     * gets its RelativeLayout params here even when no background is drawn. The fill layer uses
     * the background gradient's shader or the getTextColorValue colour. The stroke layer, added
     * only for a positive border value, uses the text gradient's shader or the getBackgroundColor
     * colour. Per-corner radii are used when present; otherwise the border width is used for all
     * corners.
     */
    public static void applyBackground(View view, RelativeLayout.LayoutParams parentParams, WidgetStyle element) {
        List<Drawable> bgImages = new ArrayList<>();
        ShapeDrawable shape = new ShapeDrawable();
        ShapeDrawable stroke = new ShapeDrawable();

        float[] radii;
        if (element.getCorners() != null) {
            radii = element.getCorners().getRadiiArray();
        } else {
            float borderRadius = (element.getBorderWidth() != 0) ? (element.getBorderWidth()) : 0;
            radii = new float[]{borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius, borderRadius};

        }

        RoundRectShape roundRectShape = new RoundRectShape(radii, null, null);
        shape.setShape(roundRectShape);
        if (element.getBackgroundGradient() != null) {
            Shader shader = createGradientShader(parentParams, element, element.getBackgroundGradient());
            if (shader != null) {
                shape.getPaint().setShader(shader);
            }
            bgImages.add(shape);
        } else if (element.getTextColorValue() != null) {
            shape.getPaint().setColor(element.getTextColorValue());
            view.setBackgroundColor(element.getTextColorValue());

            bgImages.add(shape);

        }

        int borderRadius = element.getBorderRadius();
        if (borderRadius > 0) {
            try {
                stroke.setShape(new RoundRectShape(radii, null, radii));
                stroke.getPaint().setStyle(Paint.Style.STROKE);
                stroke.getPaint().setStrokeWidth(borderRadius);
                if (element.getTextGradient() != null) {
                    Shader shader = createGradientShader(parentParams, element, element.getTextGradient());
                    if (shader != null) {
                        stroke.getPaint().setShader(shader);
                    }
                } else if (element.getBackgroundColor() != null) {
                    stroke.getPaint().setColor(element.getBackgroundColor());
                }
                bgImages.add(stroke);
            } catch (Exception e) {
                stroke.setShape(new RoundRectShape(radii, null, radii));
                stroke.getPaint().setStyle(Paint.Style.STROKE);
                stroke.getPaint().setColor(Color.WHITE);
                stroke.getPaint().setStrokeWidth(borderRadius);
            }
        }

        // Fresh params are built by applyPositioning and replace whatever layout params the view
        // had.
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        applyPositioning(view, params, parentParams, element);

        view.setLayoutParams(params);

        if (bgImages.size() > 0) {
            LayerDrawable layerDrawable;
            Drawable[] backgrounds = bgImages.toArray(new Drawable[bgImages.size()]);
            layerDrawable = new LayerDrawable(backgrounds);
            // A stroke is centred on the shape's edge, so every layer is inset by half the border
            // width to keep the stroke inside the bounds. Example: border 6 insets each layer by 3
            // on all sides. Without a border, the inset is 0.
            int inset = (borderRadius > 0) ? (borderRadius / 2) : 0;
            for (int i = 0; i < backgrounds.length; i++) {
                layerDrawable.setLayerInset(i, inset, inset, inset, inset);
            }
            ViewUtils2.setViewBackground(view, layerDrawable);
        }
    }
}
