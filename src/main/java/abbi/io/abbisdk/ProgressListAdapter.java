/*
 * Adapter for an onboarding list that, while it is being constructed, counts goal items, checks
 * which items already meet their completion goal, reports those items to GoalsManager, and styles
 * a "Completed N%" label and a progress bar from the results. It extends PromotionAdapter3 but
 * keeps its own references to the items, promotion data, layout params and listener. The per-item
 * completed flags built in the constructor are read later by onCreateViewHolder. That method
 * treats viewType as an index into items2, and for a completed item it strikes through and dims
 * the button text and loads a done icon. Colors, height and text settings come from a
 * "progressBar" JSON object, with built-in defaults.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.StrikethroughSpan;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ProgressListAdapter extends PromotionAdapter3 {
    public Context context;
    public List<ElementData> items2;
    public WMPromotionObject promotionData2;
    public RelativeLayout.LayoutParams layoutParams;
    public PromotionCallbacks.Listener listener;
    /**
     * One flag per item, in items2 order, set to true when that item's completion goal was counted
     * as met during construction.
     */
    public List<Boolean> isCompletedArrayList;
    /**
     * Incremented for each item whose style has a completionGoal that GoalsManager reports as met,
     * whatever the item's group type.
     */
    public int completedCount = 0 ;
    /**
     * Counts only WidgetGroup items of group type "onboarding-list-item". It is the percentage
     * denominator and the progress bar maximum.
     */
    public int totalGoals = 0;

    public ProgressListAdapter(Context context, List<ElementData> items, WMPromotionObject promotionData, RelativeLayout.LayoutParams layoutParams, PromotionCallbacks.Listener listener, TextView text, ProgressBar progress_bar, JSONObject progressBarParams) {
        super(context, items, promotionData, layoutParams, listener);
        this.context = context;
        this.promotionData2 = promotionData;
        this.layoutParams = layoutParams;
        this.listener = listener;
        this.items2 = items;
        // The size is only an initial capacity. The list starts empty and is filled one entry per
        // item by the second loop.
        isCompletedArrayList = new ArrayList<>(items2.size());
        String backGroundColor = "#C2EDD1", progressColor = "#00A132", height = "8px";
        // Defaults apply when no "progressBar" object exists or one of its keys is missing.
        String text_color = "#000000", text_fontSize = "16px", fontFamily = "";
        // A missing or non-object "progressBar" entry keeps all defaults. Any exception, including
        // one from a null progressBarParams, is logged and the defaults stay.
        try {
            JSONObject progressBarObject = progressBarParams.optJSONObject("progressBar");
            if (progressBarObject != null) {
                backGroundColor = progressBarObject.optString("background-color", backGroundColor);
                progressColor = progressBarObject.optString("color", progressColor);
                height = progressBarObject.optString("height", height);
                JSONObject textProperties = progressBarObject.optJSONObject("textProperties");
                if (textProperties != null) {
                    text_color = textProperties.optString("color", text_color);
                    text_fontSize = textProperties.optString("font-size", text_fontSize);
                    // Font family has no default, so a missing key yields an empty string and
                    // applyCompletionText keeps the default typeface.
                    fontFamily = textProperties.optString("font-family");
                }
            }
        } catch (Exception e) {
            WalkMeLog.error("failed to get progress Bar params " + e.getMessage());
        }

        if (items2 != null) {
            for (int i = 0; i < items2.size(); i++) {
                String groupType = null;
                if (items2.get(i) instanceof WidgetGroup && ((WidgetGroup) items2.get(i)).getGroupType() != null) {
                    groupType = ((WidgetGroup) items2.get(i)).getGroupType();
                }
                if (groupType != null && groupType.equals("onboarding-list-item")) {
                    totalGoals+=1;
                }
            }
        }

        if (items2 != null) {
            for (int i = 0; i < items2.size(); i++) {
                JSONObject style = null;

                if (items2.get(i) != null && items2.get(i).getStyle() != null) {
                    style = items2.get(i).getStyle();
                }
                // An item with no style is recorded as not completed, so indexes stay aligned
                // with items2.
                if (style != null) {
                    String completionGoal = style.optString("completionGoal", "");
                    // A goal counts as met when countValidGoalAtts returns more than zero for it,
                    // called with "any" and null for the remaining arguments. An item with no
                    // completionGoal key passes an empty string.
                    if (GoalsManager.getInstance().countValidGoalAtts(completionGoal, "any", null, null, null) > 0) {
                        // Every index below i was filled by an earlier pass, so add(i, ...)
                        // appends and flag i stays aligned with item i.
                        isCompletedArrayList.add(i, true);
                        String uuid = null;
                        if (items2.get(i) != null && items2.get(i).getUuid() != null) {
                            uuid = items2.get(i).getUuid();
                        }
                        if (uuid != null) {
                            // The goal event needs a uuid, but the item still counts as completed
                            // when it has none.
                            GoalsManager.getInstance().sendObGoalEvent(promotionData2.getPromotionId(), completionGoal, uuid);
                        }
                        completedCount++;

                    } else {
                        isCompletedArrayList.add(i, false);
                    }
                } else {
                    isCompletedArrayList.add(i, false);
                }
            }
        }
        // Styling runs only after both loops, because the label and the bar read totalGoals and
        // completedCount.
        if (text != null) {
            applyCompletionText(context, text, text_color, text_fontSize, fontFamily);
        }
        if (progress_bar != null) {
            styleProgressBar(progress_bar, text, backGroundColor, progressColor, height);
        }
    }

    @NonNull
    @Override
    public PromotionViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Because viewType indexes both items2 and isCompletedArrayList, it must equal the item's
        // position in the list.
        View promotionItemVew = PromotionViewFactory2.createPromotionView(context, promotionData2, items2.get(viewType), layoutParams, listener);

        // Done styling applies only when the item is flagged completed, its view is a
        // RelativeLayout, and that layout's first child is a CtaButton. Otherwise the view is
        // returned as built.
        if (isCompletedArrayList.get(viewType) && promotionItemVew instanceof RelativeLayout) {
            RelativeLayout relativeLayoutParent = (RelativeLayout) promotionItemVew;
            if (relativeLayoutParent.getChildAt(0) instanceof CtaButton) {
                CtaButton textView = (CtaButton) relativeLayoutParent.getChildAt(0);
                JSONObject icon = null;
                try {
                    CharSequence charSequence = textView.getText();
                    SpannableString spannableString = new SpannableString(charSequence);
                    WidgetStyle doneStyle = items2.get(viewType) instanceof StyledWidgetGroup ? ((StyledWidgetGroup) items2.get(viewType)).getDoneStyle() : null;
                    // Strikethrough is applied unless the item is a StyledWidgetGroup whose done
                    // style exists and is disabled, so items without a done style are struck
                    // through.
                    if (items2 == null || !(items2.get(viewType) instanceof StyledWidgetGroup) || doneStyle == null || doneStyle.isEnabled()) {
                        spannableString.setSpan(new StrikethroughSpan(), 0, spannableString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    textView.setText(spannableString);
                    StyledWidgetGroup styledWidgetGroup = items2 != null && items2.get(viewType) instanceof StyledWidgetGroup ? (StyledWidgetGroup) items2.get(viewType) : null;
                    // The opacity passed to scaleColorAlpha is the done style's opacity when one
                    // is set, and 0.5 otherwise.
                    textView.setTextColor(ViewUtils2.scaleColorAlpha(textView.getCurrentTextColor(), styledWidgetGroup != null && styledWidgetGroup.getDoneStyle() != null && styledWidgetGroup.getDoneStyle().getOpacity() != null ? styledWidgetGroup.getDoneStyle().getOpacity() : 0.5f));
                } catch (Exception e) {
                    WalkMeLog.error("failed to get done params " + e.getMessage());
                }
                try {
                    if (items2 != null) {
                        if (items2.get(viewType) instanceof WidgetGroup) {
                            WidgetGroup elementDataGroup = (WidgetGroup) items2.get(viewType);
                            // For a group, the icon comes from the first widget's style. For any
                            // other item it comes from the item's own style.
                            if (elementDataGroup.getWidgets() != null && elementDataGroup.getWidgets().size() > 0 && elementDataGroup.getWidgets().get(0).getStyle() != null) {
                                icon = elementDataGroup.getWidgets().get(0).getStyle().optJSONObject("icon");
                            }
                        } else if (items2.get(viewType) != null && items2.get(viewType).getStyle() != null) {
                            icon = items2.get(viewType).getStyle().optJSONObject("icon");
                        }
                        if (icon != null) {
                            String imgUrl = icon.optString("doneUrl");
                            // The done image is loaded into the button itself.
                            AssetsCache.getInstance().loadImage(imgUrl, textView);
                            if (items2.get(viewType) instanceof WidgetGroup) {
                                WidgetGroup elementDataGroup = (WidgetGroup) items2.get(viewType);
                                if (elementDataGroup.getWidgets() != null && elementDataGroup.getWidgets().size() > 0) {
                                    JSONObject translations = elementDataGroup.getWidgets().get(0).getTranslatableFields();
                                    // The first widget's translated doneAccessibilityLabel takes
                                    // priority and the icon's own label is the fallback. When both
                                    // are empty the content description is left unchanged. Only
                                    // WidgetGroup items reach this step.
                                    String doneAccessibilityLabel = TextResolver.getInstance().translateField(translations, "doneAccessibilityLabel");
                                    if (TextUtils.isEmpty(doneAccessibilityLabel)) {
                                        doneAccessibilityLabel = icon.optString("doneAccessibilityLabel");
                                    }
                                    if (!TextUtils.isEmpty(doneAccessibilityLabel))
                                    textView.setContentDescription(doneAccessibilityLabel);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                    WalkMeLog.error("failed to get new img " + e.getMessage());
                }
            }
        }
        return new PromotionViewHolder(promotionItemVew);
    }

    /**
     * Places the label centered horizontally in its RelativeLayout parent and sets its percentage
     * text, color, size and optional typeface.
     */
    public final void applyCompletionText(Context context, TextView text, String text_color, String text_fontSize, String fontFamily) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        text.setLayoutParams(layoutParams);
        // Integer percent rounded down, e.g. 2 of 3 goals gives 66; with zero goals it shows 0.
        int completeDone = totalGoals > 0 ? (completedCount * 100) / totalGoals : 0;
        text.setText("Completed " + completeDone + "%");
        text.setTextColor(Color.parseColor(text_color));
        // The size string, such as the default "16px", is parsed by ViewHelper.parseDimension and
        // passed through ViewUtils2.pxToDp before being applied in sp units.
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, ViewUtils2.pxToDp(ViewHelper.parseDimension("fontSize", text_fontSize, 1)));
        try {
                            // A font load is attempted only for a non-empty family. Any failure is
                            // logged and the default typeface stays.
                            if (!TextUtils.isEmpty(fontFamily)) {
                    Typeface typeface = FontCache.getInstance().loadTypeface(context, fontFamily);
                    text.setTypeface(typeface);
                }
        } catch (Exception e) {
            WalkMeLog.info("==ERR Failed to apply custom font [" + fontFamily + "] ==> Default Font" + e.getLocalizedMessage());
        }
    }
    /**
     * Sizes the bar to full width at the parsed height, places it below the label when one exists,
     * and shows completedCount out of totalGoals.
     */
    public final void styleProgressBar(ProgressBar progress_bar, TextView text, String backGroundColor, String progressColor, String height) {
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewHelper.parseDimension("height", height, 1));
        if (text != null) {
            layoutParams.addRule(RelativeLayout.BELOW, text.getId());
        }

        // The vertical scale is the parsed height divided by 14, so a parsed height of 28 gives a
        // scale of 2.0.
        float scaleH = ViewHelper.parseDimension("height", height, 1) / 14f;
        progress_bar.setScaleY(scaleH);
        progress_bar.setLayoutParams(layoutParams);
        progress_bar.setMax(totalGoals);
        // The progress drawable must be a LayerDrawable with at least three layers. Otherwise the
        // cast or the layer lookups throw, and nothing here catches that.
        LayerDrawable background = (LayerDrawable) progress_bar.getProgressDrawable();

        Drawable back = background.getDrawable(0);
        Drawable progress = background.getDrawable(2);

        // SRC replaces the background layer's pixels with the color. SRC_IN keeps the progress
        // layer's shape and fills it with the color.
        back.setColorFilter(Color.parseColor(backGroundColor), android.graphics.PorterDuff.Mode.SRC);
        progress.setColorFilter(Color.parseColor(progressColor), android.graphics.PorterDuff.Mode.SRC_IN);

        // incrementProgressBy adds to the current progress, so the bar reads completedCount only
        // when it starts at zero. For example, 2 of 4 goals fills half the bar.
        progress_bar.incrementProgressBy(completedCount);
    }
}
