/*
 * Builds Android views for promotion element groups and picks a layout from the group's type
 * string. createPromotionView parses the group style once, then dispatches to a builder for list
 * items, onboarding lists, survey items, lists or carousels. Any other type becomes a
 * RelativeLayout holding one child view per widget, each created by PromotionViewFactory2. List
 * builders wrap a DividerRecyclerView with an adapter, and carousels wrap a PromotionPager with a
 * PromotionPagerAdapter. Children receive the parent's layout params as read after
 * applyBackground. Any exception during dispatch is logged and null is returned.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.List;

import org.json.JSONObject;

public class PromotionViewBuilder {

    @Nullable
    public static View createPromotionView(Context context,
                                           WMPromotionObject wmPromotionObject,
                                           ElementData elementData,
                                           RelativeLayout.LayoutParams layoutParams,
                                           PromotionCallbacks.Listener listener) {
        try {
            // An element that is not a WidgetGroup throws ClassCastException here, which is caught
            // below and yields null.
            WidgetGroup elementGroupData = (WidgetGroup) elementData;
            View groupView;
            WidgetStyle style = ViewStyleParser.parseStyle(elementGroupData.getStyle());
            // A null group type becomes an empty string, which the switch sends to the default
            // layout. A switch on a null String would throw a NullPointerException.
            String groupType = elementGroupData.getGroupType() != null ? elementGroupData.getGroupType() : "";
            switch (groupType) {
                case "list-item":
                case "list-header":
                // These three types share one builder: a RelativeLayout of the group's widget
                // views.
                case "onboarding-list-item": {
                    groupView = PromotionViewBuilder.createListItemsView(context,wmPromotionObject, (WidgetGroup)elementData, layoutParams, listener, style);
                    break; }

                case "onboarding-list": {
                    groupView = PromotionViewBuilder.createOnboardingListView(context,wmPromotionObject, (WidgetGroup)elementData, layoutParams, listener, style);
                    break; }

                case "survey-item": {
                    groupView = PromotionViewBuilder.createSurveyItemView(context,wmPromotionObject, (WidgetGroup)elementData, layoutParams, listener, style);
                    break; }

                case "list": {
                    groupView = PromotionViewBuilder.createListView(context,wmPromotionObject, (WidgetGroup)elementData, layoutParams, listener, style);
                    break; }

                case "carousel": {
                    groupView = PromotionViewBuilder.createCarouselView(context,wmPromotionObject, (WidgetGroup)elementData, layoutParams, listener, style);
                    break; }

                default: {
                    RelativeLayout generalGroupLayout = new RelativeLayout(context);
                    PromotionViewFactory2.applyBackground(generalGroupLayout,layoutParams, style);
                    List<ElementData> groupItemsList = elementGroupData.getWidgets();
                    if (groupItemsList != null) {
                        for (ElementData e : groupItemsList) {
                            View promotionItemVew = PromotionViewFactory2.createPromotionView(context, wmPromotionObject, e, (RelativeLayout.LayoutParams)generalGroupLayout.getLayoutParams(), listener);
                            generalGroupLayout.addView(promotionItemVew);
                        }
                    }
                    groupView = generalGroupLayout;
                    break; }
            }

            return groupView;

        } catch (Exception err) {
            WalkMeLog.error(err.getMessage());
        }

        return null;

    }

    public static View createCarouselView(Context context, WMPromotionObject wmPromotionObject, WidgetGroup elementGroupData, RelativeLayout.LayoutParams layoutParams, PromotionCallbacks.Listener listener, WidgetStyle style) {
        RelativeLayout generalGroupLayout = new RelativeLayout(context);
        PromotionViewFactory2.applyBackground(generalGroupLayout, layoutParams, style);
        // A group of type "carousel" that is not a CarouselStep throws here. When the call comes
        // from createPromotionView, that exception is caught there.
        CarouselStep carouselStep = (CarouselStep) elementGroupData;

        // The pager and its adapter receive the same promotion direction. The adapter's items are
        // the step's widgets.
        PromotionPager promotionPager = new PromotionPager(context,wmPromotionObject.getDirection(), carouselStep, listener);
        generalGroupLayout.addView(promotionPager);
        // Without widgets the pager is still added to the layout, but it gets no adapter.
        if (carouselStep.getWidgets() != null) {

            PromotionPagerAdapter promotionPagerAdapter = new PromotionPagerAdapter(context,
                    carouselStep.getWidgets(),
                    wmPromotionObject,
                    (RelativeLayout.LayoutParams)generalGroupLayout.getLayoutParams(),
                    listener,
                    wmPromotionObject.getDirection());
            promotionPager.setAdapter(promotionPagerAdapter);

        }
        return  generalGroupLayout;
    }

    public static View createListView(Context context, WMPromotionObject wmPromotionObject, WidgetGroup elementData, RelativeLayout.LayoutParams layoutParams, PromotionCallbacks.Listener listener, WidgetStyle style) {
        DividerRecyclerView promotionGroupRecycle = new DividerRecyclerView(context);
        // Any error during divider or scrollbar setup is logged and the list is still built, for
        // example when the promotion has a null direction.
        try {
            if(style.getClip() != null) {
                promotionGroupRecycle.setDivider(style.getClip());
            }

            promotionGroupRecycle.setVerticalScrollBarEnabled(true);
            // Only the direction "rtl" puts the scrollbar on the left. Every other value puts it
            // on the right.
            promotionGroupRecycle.setVerticalScrollbarPosition(  wmPromotionObject.getDirection().equals("rtl") ? View.SCROLLBAR_POSITION_LEFT  : View.SCROLLBAR_POSITION_RIGHT);

        }catch (Throwable err) {
            WalkMeLog.error(err.getMessage());
        }
        PromotionViewFactory2.applyBackground(promotionGroupRecycle, layoutParams, style );
        if (elementData.getWidgets() != null) {
            // The adapter is given the recycler's layout params as read after applyBackground.
            PromotionAdapter3 PromotionAdapter = new PromotionAdapter3(context,
                    elementData.getWidgets(),
                    wmPromotionObject,
                    (RelativeLayout.LayoutParams)promotionGroupRecycle.getLayoutParams(),
                    listener);
            promotionGroupRecycle.setAdapter(PromotionAdapter);

        }

        return promotionGroupRecycle;
    }

    @NonNull
    public static View createListItemsView(Context context , WMPromotionObject promotionData, WidgetGroup elementDataGroup, RelativeLayout.LayoutParams layoutParams, PromotionCallbacks.Listener listener, WidgetStyle style) {
        RelativeLayout generalGroupLayout = new RelativeLayout(context);
        PromotionViewFactory2.applyBackground(generalGroupLayout, layoutParams, style);
        RelativeLayout.LayoutParams childGroupLayoutParams = (RelativeLayout.LayoutParams)generalGroupLayout.getLayoutParams();
        // Margins are zeroed on the group's params, which are then set again so the change takes
        // effect.
        childGroupLayoutParams.setMargins(0,0,0,0);
        generalGroupLayout.setLayoutParams(childGroupLayoutParams);
        List<ElementData> groupItemsList = elementDataGroup.getWidgets();
        if (groupItemsList != null) {
            for (ElementData e : groupItemsList) {
                // Each child's own style is parsed and applied to its view after the view is
                // created. A child whose view comes back null is skipped.
                WidgetStyle widgetStyle = ViewStyleParser.parseStyle(e.getStyle());
                View promotionItemVew = PromotionViewFactory2.createPromotionView(context, promotionData, e, (RelativeLayout.LayoutParams)generalGroupLayout.getLayoutParams(), listener);
                if (promotionItemVew != null) {
                    PromotionViewFactory2.applyBackground(promotionItemVew,(RelativeLayout.LayoutParams) generalGroupLayout.getLayoutParams(), widgetStyle);
                    generalGroupLayout.addView(promotionItemVew);
                }
            }
        }
        return generalGroupLayout;
    }

    public static View createOnboardingListView(Context context, WMPromotionObject promotionData, WidgetGroup elementDataGroup, RelativeLayout.LayoutParams layoutParams, PromotionCallbacks.Listener listener, WidgetStyle style) {
        RelativeLayout onboardingListGroup = new RelativeLayout(context);
        PromotionViewFactory2.applyBackground(onboardingListGroup, layoutParams, style);
        onboardingListGroup.setLayoutParams((RelativeLayout.LayoutParams)onboardingListGroup.getLayoutParams());
        TextView textView = null;
        ProgressBar progressBar = null;
        boolean showProgressBar = false, showProgressText = false;
        int bar_offset = 0;
        try {
            // A null group style throws, and the exception is caught below. A missing "show" or
            // "showText" key reads as false, and a missing "bar_offset" reads as 0.
            JSONObject progressBarObj = elementDataGroup.getStyle().optJSONObject("progressBar");
            if (progressBarObj != null) {
                showProgressBar = progressBarObj.optBoolean("show");
                showProgressText = progressBarObj.optBoolean("showText");
                bar_offset = progressBarObj.optInt("bar_offset");
            }
        } catch (Exception e) {
            WalkMeLog.error("failed to get progress Bar params " + e.getMessage());
        }
        // The fixed ids let RelativeLayout rules place the bar below the label and the list below
        // both.
        if (showProgressText) {
            textView = new TextView(context);
            textView.setId(R.id.abbi_walk_onBoarding_text);
            onboardingListGroup.addView(textView);
        }
        if (showProgressBar) {
            progressBar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
            progressBar.setId(R.id.abbi_walk_onBoarding_progressBar);
            onboardingListGroup.addView(progressBar);
        }
        
        // The list sits below the progress bar, or below the text when there is no bar
        RelativeLayout.LayoutParams adapterLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        // The offset is used directly as a top margin in pixels.
        adapterLayoutParams.topMargin = bar_offset;
        if (progressBar != null) {
            adapterLayoutParams.addRule(RelativeLayout.BELOW, progressBar.getId());
        } else if (textView != null) {
            adapterLayoutParams.addRule(RelativeLayout.BELOW, textView.getId());
        }
        
        DividerRecyclerView promotionGroupRecycle = new DividerRecyclerView(context);
        try {
            if (style.getClip() != null) {
                promotionGroupRecycle.setDivider(style.getClip());
            }
            promotionGroupRecycle.setVerticalScrollBarEnabled(true);
            promotionGroupRecycle.setVerticalScrollbarPosition(promotionData.getDirection().equals("rtl") ? View.SCROLLBAR_POSITION_LEFT : View.SCROLLBAR_POSITION_RIGHT);
        } catch (Throwable err) {
            WalkMeLog.error(err.getMessage());
        }
        // applyBackground sets the recycler's params first, so the adapter reads those. The params
        // are then replaced at the end, so the BELOW rule and the offset take effect.
        PromotionViewFactory2.applyBackground(promotionGroupRecycle, layoutParams, style);
        if (elementDataGroup.getWidgets() != null) {
            // The whole group style is passed so the adapter can read "progressBar" from it. The
            // label and the bar may be null when they were not requested.
            ProgressListAdapter PromotionAdapter = new ProgressListAdapter(context,
                    elementDataGroup.getWidgets(),
                    promotionData,
                    (RelativeLayout.LayoutParams) promotionGroupRecycle.getLayoutParams(),
                    listener,
                    textView,
                    progressBar,
                    elementDataGroup.getStyle());
            promotionGroupRecycle.setAdapter(PromotionAdapter);
        }
        promotionGroupRecycle.setLayoutParams(adapterLayoutParams);
        onboardingListGroup.addView(promotionGroupRecycle);
        return onboardingListGroup;
    }

    @NonNull
    public static View createSurveyItemView(Context context , WMPromotionObject promotionData, WidgetGroup elementDataGroup, RelativeLayout.LayoutParams layoutParams, PromotionCallbacks.Listener listener, WidgetStyle style ) {

        RelativeLayout generalGroupLayout = new RelativeLayout(context);
        PromotionViewFactory2.applyBackground(generalGroupLayout, layoutParams, style);
        List<ElementData> groupItemsList = elementDataGroup.getWidgets();
        if (groupItemsList != null) {
            for (ElementData e : groupItemsList) {
                // Input questions take the group's CTA id before their views are built.
                if (e instanceof InputQuestion) {
                    e.setCtaId(elementDataGroup.getCtaId());
                }
                View promotionItemVew = PromotionViewFactory2.createPromotionView(context, promotionData, e, (RelativeLayout.LayoutParams)generalGroupLayout.getLayoutParams(), listener);
                generalGroupLayout.addView(promotionItemVew);
            }
        }
        return generalGroupLayout;
    }



}
