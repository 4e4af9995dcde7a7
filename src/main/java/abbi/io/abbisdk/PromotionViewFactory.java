/*
 * Turns an input-question element into an Android form view: a rating widget, a checkbox group, a
 * radio group or a text field, chosen by the element's input type. Checkbox and radio options are
 * built by PromotionViewFactory2 and then restyled and tinted here. After the switch, the field is
 * bound to the question, any saved value is restored, and an SdkEventListener listener is told
 * about the new field. An input type that matches no case returns null. An exception inside the
 * try is logged and returns whatever view had been assigned, which is null if the failure came
 * before the end of a case.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import androidx.appcompat.widget.AppCompatCheckBox;
import androidx.appcompat.widget.AppCompatRadioButton;
import androidx.core.view.ViewCompat;

public class PromotionViewFactory {


    /**
     * Builds the input view described by the element and binds it to its widget and listener.
     */
    public static View createView(final Context context, final WMPromotionObject promotion, final ElementData element, final RelativeLayout.LayoutParams params, final PromotionCallbacks.Listener listener) {
        // The cast comes before the try, so an element that is not an InputQuestion throws
        // ClassCastException to the caller.
        InputQuestion inputWidget = (InputQuestion) element;
        View view = null;
        FormField widget = null;
        try {
            WidgetStyle style = ViewStyleParser.parseStyle(inputWidget.getStyle());
            // A null input type is mapped to "" so the switch does not throw; "" matches no case,
            // and the method returns null.
            switch (inputWidget.getInputType() != null ? inputWidget.getInputType() : "") {
                case "rate":
                    RatingWidget ratingWidget = new RatingWidget(context);
                    widget = ratingWidget;

                    // The background is applied first, and configure below reads its width and
                    // height from this widget's layout params.
                    PromotionViewFactory2.applyBackground(ratingWidget, params, style);
                    ratingWidget.configure(inputWidget.getRatingType(), inputWidget.getMinOptions(), inputWidget.getMaxOptions(), ViewHelper.parseDimension("width", style.getZoom(), ratingWidget.getLayoutParams().width), ViewHelper.parseDimension("height", style.getOffset(), ratingWidget.getLayoutParams().height), style);
                    ratingWidget.setMandatory(inputWidget.isMandatory());
                    ratingWidget.setCtaId(inputWidget.getCtaId());
                    view = ratingWidget;
                    break;
                case "checkbox":
                    CheckBoxGroup checkboxGroup = new CheckBoxGroup(context);
                    widget = checkboxGroup;
                    checkboxGroup.setOrientation(LinearLayout.VERTICAL);
                    PromotionViewFactory2.applyBackground(checkboxGroup, params, style);

                    if (inputWidget.getWidgets() != null) {
                        for (ElementData opt : inputWidget.getWidgets()) {
                            // Each option is built by the general factory and cast to
                            // AppCompatCheckBox. An option of another kind throws here, the outer
                            // catch handles it, and the method returns null because view is not
                            // yet assigned.
                            AppCompatCheckBox optionView = (AppCompatCheckBox) PromotionViewFactory2.createPromotionView(context, promotion, opt, (RelativeLayout.LayoutParams) checkboxGroup.getLayoutParams(), listener);
                            if (optionView != null) {
                                RelativeLayout.LayoutParams optLayoutParams = ((RelativeLayout.LayoutParams) optionView.getLayoutParams());
                                // Margins are zeroed so the options stack with no gaps in the
                                // vertical group.
                                optLayoutParams.setMargins(0, 0, 0, 0);
                                optionView.setLayoutParams(optLayoutParams);
                                optionView.setEnabled(true);
                                // getDirection must not be null here; only the exact value "rtl"
                                // flips the option's layout direction.
                                if (promotion.getDirection().equals("rtl")) {
                                    ViewCompat.setLayoutDirection(optionView, ViewCompat.LAYOUT_DIRECTION_RTL);
                                }
                                ToggleColors toggleColorsRadioCheckbox = style.getEffect();

                                if(toggleColorsRadioCheckbox != null) {

                                    // Empty on or off colours fall back to blue for checked and
                                    // white for unchecked. A colour string that Color.parseColor
                                    // cannot read throws IllegalArgumentException, which the outer
                                    // catch handles.
                                    int accentColor = !TextUtils.isEmpty(toggleColorsRadioCheckbox.getOnColor()) ? Color.parseColor(toggleColorsRadioCheckbox.getOnColor()) : Color.BLUE;
                                    int uncheckedColor = !TextUtils.isEmpty(toggleColorsRadioCheckbox.getOffColor()) ? Color.parseColor(toggleColorsRadioCheckbox.getOffColor()) : Color.WHITE;
                                    // ColorStateList uses the first state set that matches: an
                                    // option that is not checked (negated state_checked) gets
                                    // uncheckedColor, and a checked one gets accentColor.
                                    ColorStateList colorStateList = new ColorStateList(
                                            new int[][]{
                                                    new int[]{-android.R.attr.state_checked},
                                                    new int[]{android.R.attr.state_checked}
                                            },
                                            new int[]{
                                                    uncheckedColor,
                                                    accentColor
                                            }
                                    );
                                    optionView.setSupportButtonTintList(colorStateList);

                                }
                                // Options are registered through addCheckBox so the group can track
                                // them, unlike the radio case which adds them as plain children.
                                checkboxGroup.addCheckBox(optionView);
                            }
                        }
                    }
                    checkboxGroup.setMandatory(inputWidget.isMandatory());
                    checkboxGroup.setCtaId(inputWidget.getCtaId());
                    view = checkboxGroup;
                    break;
                case "radio":
                    RadioFieldView radioFieldView = new RadioFieldView(context);
                    widget = radioFieldView;
                    radioFieldView.setOrientation(LinearLayout.VERTICAL);
                    PromotionViewFactory2.applyBackground(radioFieldView, params, style);
                    if (inputWidget.getWidgets() != null) {
                        for (ElementData opt : inputWidget.getWidgets()) {
                            // Same option handling as the checkbox case, except the cast is to
                            // AppCompatRadioButton and a mismatch fails the same way.
                            AppCompatRadioButton optionView = (AppCompatRadioButton) PromotionViewFactory2.createPromotionView(context, promotion, opt, (RelativeLayout.LayoutParams) radioFieldView.getLayoutParams(), listener);
                            if (optionView != null) {
                                RelativeLayout.LayoutParams optLayoutParams = ((RelativeLayout.LayoutParams) optionView.getLayoutParams());
                                optLayoutParams.setMargins(0, 0, 0, 0);
                                optionView.setLayoutParams(optLayoutParams);
                                optionView.setEnabled(true);
                                if (promotion.getDirection().equals("rtl")) {
                                    ViewCompat.setLayoutDirection(optionView, ViewCompat.LAYOUT_DIRECTION_RTL);
                                }
                                ToggleColors toggleColorsRadioCheckbox = style.getEffect();

                                if(toggleColorsRadioCheckbox != null) {

                                    int accentColor = !TextUtils.isEmpty(toggleColorsRadioCheckbox.getOnColor()) ? Color.parseColor(toggleColorsRadioCheckbox.getOnColor()) : Color.BLUE;
                                    int uncheckedColor = !TextUtils.isEmpty(toggleColorsRadioCheckbox.getOffColor()) ? Color.parseColor(toggleColorsRadioCheckbox.getOffColor()) : Color.WHITE;
                                    ColorStateList colorStateList = new ColorStateList(
                                            new int[][]{
                                                    new int[]{-android.R.attr.state_checked},
                                                    new int[]{android.R.attr.state_checked}
                                            },
                                            new int[]{
                                                    uncheckedColor,
                                                    accentColor
                                            }
                                    );
                                    optionView.setSupportButtonTintList(colorStateList);

                                }

                                // Options are added as ordinary child views of the radio group.
                                radioFieldView.addView(optionView);
                            }
                        }
                    }
                    radioFieldView.setMandatory(inputWidget.isMandatory());
                    radioFieldView.setCtaId(inputWidget.getCtaId());
                    view = radioFieldView;
                    break;
                case "text":
                    EditTextWidget editText = new EditTextWidget(context);
                    widget = editText;
                    PromotionViewFactory2.applyBackground(editText, params, style);
                    PromotionViewFactory2.applyTextContent(context, editText, inputWidget, style, promotion, params, listener);
                    editText.setEnabled(true);
                    editText.setFocusableInTouchMode(true);
                    editText.setCtaId(inputWidget.getCtaId());
                    if(!TextUtils.isEmpty(inputWidget.getPlaceholder())) {
                        // A translated placeholder is used when there is one; otherwise the
                        // element's own placeholder text is the hint.
                        String placeholderTranslation = TextResolver.getInstance().translateField(inputWidget.getTranslatableFields(), "placeholder");
                        editText.setHint(TextUtils.isEmpty(placeholderTranslation) ? inputWidget.getPlaceholder() : placeholderTranslation);
                    }
                    if(!TextUtils.isEmpty(style.getUrl())) {
                        // The style's url value is parsed as the hint text colour.
                        editText.setHintTextColor(Color.parseColor(style.getUrl()));
                    }

                    editText.setMandatory(inputWidget.isMandatory());
                    view = editText;
                    break;
            }
            // widget is null only when no case matched, and view is null then as well.
            if(widget == null) {
                return view;
            }
            // The question is bound before its saved value is restored, and the listener is told
            // last, so it sees the field with the restored value.
            widget.setWidget(inputWidget);
            if(inputWidget.getValue() != null) {
                widget.setValue(inputWidget.getValue());
            }
            if(listener instanceof SdkEventListener) {
                ((SdkEventListener)listener).onPayloadUpdated(widget);
            }
        } catch (Exception e) {
            // The error is only logged; the caller gets back the view as far as it had been built,
            // or null.
            WalkMeLog.error(e.getMessage());
        }
        return view;
    }
}
