/*
 * Backs a list of promotion campaigns with rows built in code, and narrows the shown list by type,
 * publish status, captured-step label and search text. The list passed to the constructor is
 * shared by promotions, typeFilteredPromotions and displayedPromotions, so every filter rewrites
 * that one object in place. allPromotions keeps the full set and searchBasePromotions keeps the
 * result of the last applyFilters call. applyFilters rebuilds the shared list from allPromotions
 * and resets the search base, and filterByText then narrows the search base into that same list.
 * getView either builds a row with createRow or looks up the views of a recycled row, stores them
 * in the view fields, then fills them for the item; mode decides which of the status dot, type
 * text, checkbox or action button a row has.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.PromotionClass;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;
import androidx.core.widget.CompoundButtonCompat;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class PromotionAdapter4  extends BaseAdapter {

    public Context context;
    // unfiltered copy of the campaign list
    public ArrayList<WMPromotionObject> allPromotions;
    // filtered campaign list
    public ArrayList<WMPromotionObject> typeFilteredPromotions;
    // text search results
    public ArrayList<WMPromotionObject> displayedPromotions;
    // search list
    public ArrayList<WMPromotionObject> searchBasePromotions;

    /**
     * These view fields point at the views of whichever row was created or bound last. createRow
     * sets them, and getView looks them up again with findViewById for a recycled row, so a field
     * is null when that row lacks the view.
     */
    public CheckBox checkBox;
    public Button showButton;
    public TextView titleView;
    public TextView typeView;
    public ImageView imageView;
    /**
     * Read by createRow and getView: 2 and 4 add a checkbox, 6 and 7 add a button, 4 drops the
     * status dot and the type line, and only 1 and 2 fill in the type text.
     */
    public int mode;
    /**
     * Checked flags keyed by promotion id; an id with no entry is shown as unchecked. The map is
     * stored as given, not copied.
     */
    public final HashMap<String, Boolean> checkedStates;
    /**
     * Same list object as displayedPromotions and typeFilteredPromotions, so getCount, getItem and
     * getView always see the latest filter or search result.
     */
    public ArrayList<WMPromotionObject> promotions;

    /**
     * Only allPromotions and searchBasePromotions are copies. The other three list fields are the
     * caller's list itself, which the filters later clear and refill, so the caller sees those
     * changes too.
     */
    public PromotionAdapter4(Context context, ArrayList<WMPromotionObject> promotions, int mode, HashMap<String, Boolean> checkedStates) {
        this.context = context;
        this.promotions = promotions;
        this.displayedPromotions = promotions;
        this.typeFilteredPromotions = promotions;
        this.allPromotions = new ArrayList<>(displayedPromotions);
        this.searchBasePromotions = new ArrayList<>(displayedPromotions);
        this.mode = mode;
        this.checkedStates = checkedStates;
    }


    /**
     * Builds one row: a left block holding the optional status dot and a vertical title/type
     * stack, plus a right-aligned checkbox or button depending on mode. Besides returning the row,
     * it stores the new child views in the view fields for getView to fill.
     */
    public final RelativeLayout createRow() {
        int padding = ViewUtils2.dpToPx(5);
        RelativeLayout row = new RelativeLayout(context);
        // Keeping children from taking focus, together with the non-focusable, non-clickable
        // checkbox and button below, leaves taps to the list's own item click handling.
        row.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        // Horizontal padding is 7 raw pixels; only the vertical padding is converted from 5dp.
        row.setPadding(7, padding, 7, padding);

        LinearLayout linearLayout1 = new LinearLayout(context);
        linearLayout1.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout imageContainer = new LinearLayout(context);
        LinearLayout.LayoutParams paramsImg = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int imageContainerPadding = ViewUtils2.dpToPx(15); // Set padding in density-independent pixels (dp)
        imageContainer.setPadding(imageContainerPadding, imageContainerPadding, imageContainerPadding, imageContainerPadding);
        paramsImg.gravity = Gravity.LEFT;
        paramsImg.gravity = Gravity.CENTER;
        imageContainer.setLayoutParams(paramsImg);

        imageView = new ImageView(context);
        imageView.setId(R.id.abbi_walk_power_mode_image_view);
        imageContainer.addView(imageView);

        LinearLayout linearLayout2 = new LinearLayout(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        linearLayout2.setOrientation(LinearLayout.VERTICAL);
        linearLayout2.setPadding(padding, 0, padding, 0);
        linearLayout2.setLayoutParams(params);

        titleView = new TextView(context);
        titleView.setFocusable(false);
        titleView.setFocusableInTouchMode(false);
        titleView.setClickable(false);
        titleView.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
        titleView.setText("promotion title");
        // Layout direction is forced to left-to-right; a failure here is only logged, so the row
        // is still built.
        try {
            ViewCompat.setLayoutDirection(titleView, ViewCompat.LAYOUT_DIRECTION_LTR);
        } catch (Throwable e) {
            WalkMeLog.error(e.getMessage());
        }
        titleView.setTextColor(Color.parseColor(Theme.TEXT_DARK_ALT));
        titleView.setTextSize(20f);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        titleView.setLayoutParams(titleParams);
        linearLayout2.addView(titleView);

        typeView = new TextView(context);
        typeView.setId(R.id.abbi_walk_power_mode_promotion_type_row_list);
        typeView.setPadding(0, padding / 2, 0, 0);
        typeView.setText("promotion type");
        typeView.setTextColor(Color.parseColor(Theme.OVERLAY_DARK));
        typeView.setTextSize(12f);
        RelativeLayout.LayoutParams typeViewParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        typeViewParams.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.abbi_walk_power_mode_promotion_title_row_list);
        typeView.setLayoutParams(typeViewParams);
        // In mode 4 the type line and the image container are created but never attached, so
        // findViewById on such rows returns null for them.
        if(mode != 4){
            linearLayout2.addView(typeView);
        }

        if(mode != 4) {
            linearLayout1.addView(imageContainer);
        }

        linearLayout1.addView(linearLayout2);

        linearLayout1.setGravity(Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams paramsLayout1 = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // The left-of-checkbox and align-start rules are only added on API 17 and up; below that
        // the block keeps plain wrap-content params. In modes other than 2 and 4 no checkbox is
        // added, so the left-of anchor is not in the row.
        if (Build.VERSION.SDK_INT >= 17) {
            try {
                row.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            } catch (Throwable e) {
                WalkMeLog.error(e.getMessage());
            }
            row.setTextDirection(View.TEXT_DIRECTION_LTR);
            paramsLayout1.addRule(RelativeLayout.LEFT_OF, R.id.abbi_walk_power_mode_check_box_view);
            paramsLayout1.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        }
        linearLayout1.setLayoutParams(paramsLayout1);
        // The params object is already set on the block, so this margin still takes effect when
        // the row is laid out.
        paramsLayout1.setMargins(0, 0, padding, 0);
        row.addView(linearLayout1);

        if (mode == 2 || mode == 4) {
            checkBox = new CheckBox(context);
            checkBox.setGravity(Gravity.CENTER);
            checkBox.setId(R.id.abbi_walk_power_mode_check_box_view);
            checkBox.setPadding(padding, padding, padding * 2, padding);
            RelativeLayout.LayoutParams checkParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            checkParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            checkParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            checkBox.setLayoutParams(checkParams);
            checkBox.setFocusable(false);
            checkBox.setFocusableInTouchMode(false);
            checkBox.setClickable(false);

            // The unchecked spec comes first, and a color state list uses the first spec that
            // matches, so unchecked boxes take the light gray tint and checked ones the blue.
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_checked},
                    new int[]{android.R.attr.state_checked},
            };
            int[] colors = new int[]{
                    Color.parseColor(Theme.GRAY_LIGHT),
                    Color.parseColor(Theme.BLUE_SKY)
            };

            ColorStateList colorStateList = new ColorStateList(states, colors);
            CompoundButtonCompat.setButtonTintList(checkBox, colorStateList);

            row.addView(checkBox);
        }
        if(mode == 6 || mode == 7){
            showButton = new Button(context);
            showButton.setBackgroundColor(Color.TRANSPARENT);
            showButton.setGravity(Gravity.CENTER);
            showButton.setId(R.id.abbi_walk_power_mode_show_button_view);
            showButton.setPadding(padding, padding, padding * 2, padding);
            RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            buttonParams.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            showButton.setLayoutParams(buttonParams);
            showButton.setFocusable(false);
            showButton.setFocusableInTouchMode(false);
            showButton.setClickable(false);
            // Mode 6 labels the button Recapture and mode 7 labels it Show.
            if(mode == 6){
                showButton.setText("Recapture");
            }else {
                showButton.setText("Show");
            }
            row.addView(showButton);
        }

        return row;
    }

    /**
     * Keeps promotions whose label ids contain the given label parsed as a long; for example, "42"
     * keeps a promotion labelled 42. Promotions with no labels are skipped. A label that does not
     * parse throws NumberFormatException, but only when the list is non-empty, because the parse
     * happens inside the loop.
     */
    public final ArrayList<WMPromotionObject> filterByLabel(ArrayList<WMPromotionObject> filteredList, String selectedLabel) {
        ArrayList<WMPromotionObject> filteredByLabelPromotionsList = new ArrayList<>();
        for (WMPromotionObject promotion : filteredList) {
            if(promotion.getLabels() != null && promotion.getLabels().contains(Long.parseLong(selectedLabel))){
                filteredByLabelPromotionsList.add(promotion);
            }
        }
        return filteredByLabelPromotionsList;
    }


    /**
     * A promotion passes if Published is selected and it is active, or if Not Published is
     * selected and it is not. Selecting both keeps every promotion and selecting neither keeps
     * none, so applyFilters only calls this when one of them is present.
     */
    public final ArrayList<WMPromotionObject> filterByStatus(ArrayList<WMPromotionObject> allPromotions, ArrayList filterOptions) {
        ArrayList<WMPromotionObject> filteredByStatusPromotionsList = new ArrayList<>();
        for (WMPromotionObject promotion : allPromotions) {
            if ((filterOptions.contains("Published") && promotion.isActive()) || (filterOptions.contains("Not Published") && !promotion.isActive())) {
                filteredByStatusPromotionsList.add(promotion);
            }
        }
        return filteredByStatusPromotionsList;
    }

    /**
     * Narrows searchBasePromotions into the shared shown list and refreshes the view. searchText
     * must not be null. An empty string restores the whole search base, so the last type and
     * status filter still applies.
     */
    public void filterByText(String searchText) {
        searchText = searchText.toLowerCase(Locale.getDefault());
        displayedPromotions.clear();
        if (searchText.length() == 0) {
            displayedPromotions.addAll(searchBasePromotions);
        } else {
            for (WMPromotionObject promotion : searchBasePromotions) {
                // Names are matched case-insensitively in the default locale. The id is matched
                // against the lowercased text as it is, and a null id never matches.
                if ((promotion.getName() != null && promotion.getName().toLowerCase(Locale.getDefault()).contains(searchText))
                        || (promotion.getPromotionId() != null && promotion.getPromotionId().contains(searchText))) {
                    displayedPromotions.add(promotion);
                }
            }
        }
        notifyDataSetChanged();
    }




    /**
     * Rebuilds the shared list from allPromotions in three stages, each feeding the next: class
     * names, then publish status, then captured-step names. A stage whose options are absent
     * passes its input through unchanged. For example, Walk-Thru plus Published yields the active
     * walk-thrus. An empty option list restores everything.
     */
    public void applyFilters(ArrayList filterOptions) {
        try {
            ArrayList<WMPromotionObject> filteredList = new ArrayList<>();
            ArrayList<WMPromotionObject> filteredByStatusPromotionsList = new ArrayList<>();
            Set<WMPromotionObject> uniqueList = new HashSet<>();
            // This clears the list the adapter displays, since it is the same object. Any earlier
            // text search is discarded, because the refilled list is not searched again.
            typeFilteredPromotions.clear();

            if (filterOptions.isEmpty()) {
                typeFilteredPromotions.addAll(allPromotions);
            } else {
                if (filterOptions.contains("Smart Walk-Thru") || filterOptions.contains("Walk-Thru")
                        || filterOptions.contains("ShoutOut") || filterOptions.contains("Launcher")
                        || filterOptions.contains("Survey")) {
                    ArrayList<WMPromotionObject> filtered = filterByClass(allPromotions, filterOptions);
                    filteredList.addAll(filtered);
                } else {
                    filteredList.addAll(allPromotions);
                }

                // filter by publish status
                if (filterOptions.contains("Published") || filterOptions.contains("Not Published")) {
                    filteredByStatusPromotionsList.addAll(filterByStatus(filteredList, filterOptions));
                } else {
                    filteredByStatusPromotionsList.addAll(filteredList);
                }

                // Step names from the shared store are matched against the options, and each
                // matching step adds the promotions that carry its label id. The set merges the
                // results of several steps, so a promotion matching two of them appears once, and
                // the final list follows the set's order rather than the original order. If no
                // step name is selected, the status result is used as it is.
                ArrayList<CapturedItem> stepsList = PromotionStore.getInstance().getSteps();
                if (!stepsList.isEmpty()) {
                    boolean isSteps = false;
                    for(int i = 0; i< stepsList.size(); i++) {
                        if(filterOptions.contains(stepsList.get(i).getName())){
                            ArrayList<WMPromotionObject>  temp = filterByLabel(filteredByStatusPromotionsList, stepsList.get(i).getLabelId());
                            uniqueList.addAll(temp);
                            isSteps = true;
                        }
                    }
                    if(isSteps){
                        typeFilteredPromotions.addAll(uniqueList);
                    }else {
                        typeFilteredPromotions.addAll(filteredByStatusPromotionsList);
                    }
                }else {
                    typeFilteredPromotions.addAll(filteredByStatusPromotionsList);
                }

            }
            searchBasePromotions.clear();
            // The search base becomes a fresh copy of the new result, so later filterByText calls
            // search only within it.
            searchBasePromotions = new ArrayList<>(typeFilteredPromotions);
            notifyDataSetChanged();
        } catch (Exception e) {
            WalkMeLog.error("failed to filter campaigns " + e.getMessage());
        }
    }
    /**
     * Returns a 23dp circle filled with the given color string, used as the status dot; a string
     * that parseColor cannot read makes it throw.
     */
    public final GradientDrawable createColorDrawable(String color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        int size = ViewUtils2.dpToPx(23);
        drawable.setSize(size, size);
        drawable.setColor(Color.parseColor(color));
        return drawable;
    }
    /**
     * Keeps promotions whose class matches any selected type name. Survey covers both native and
     * regular surveys, and promotions without a class never pass.
     */
    public final ArrayList<WMPromotionObject> filterByClass(ArrayList<WMPromotionObject> allPromotions,
                                                        ArrayList selectedClass){
        ArrayList<WMPromotionObject> filteredByClassPromotions = new ArrayList<>();
        for (WMPromotionObject promotion : allPromotions) {
            if (promotion.getCls() != null && (
                    (selectedClass.contains("Smart Walk-Thru") && promotion.getCls().equals(PromotionClass.SWT)) ||
                            (selectedClass.contains("Walk-Thru") && promotion.getCls().equals(PromotionClass.WALKTHROUGH)) ||
                            (selectedClass.contains("ShoutOut") && promotion.getCls().equals(PromotionClass.PROMOTION)) ||
                            (selectedClass.contains("Launcher") && promotion.getCls().equals(PromotionClass.LAUNCHER)) ||
                            (selectedClass.contains("Survey") && (promotion.getCls().equals(PromotionClass.NATIVE_SURVEY) || promotion.getCls().equals(PromotionClass.SURVEY))))) {
                filteredByClassPromotions.add(promotion);
            }
        }

        return filteredByClassPromotions;
    }

    @Override
    public int getCount() {
        return promotions.size();
    }

    @Override
    public Object getItem(int position) {
        return promotions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is parsed as a long, so "123" gives 123. A null or empty id gives 0, and a
        // non-numeric id throws NumberFormatException.
        return TextUtils.isEmpty(promotions.get(position).getPromotionId()) ? 0 : Long.parseLong(promotions.get(position).getPromotionId());
    }
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        try {
            // A new row gets its view fields set by createRow, and a recycled row has them looked
            // up again, so the fields always match the row being filled.
            if (view == null) {
                view = createRow();
            } else {
                titleView = view.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
                typeView = view.findViewById(R.id.abbi_walk_power_mode_promotion_type_row_list);
                imageView =  view.findViewById(R.id.abbi_walk_power_mode_image_view);
                checkBox = view.findViewById(R.id.abbi_walk_power_mode_check_box_view);
                showButton = view.findViewById(R.id.abbi_walk_power_mode_show_button_view);
            }

            WMPromotionObject item = promotions.get(position);
            if (item != null) {
                if (titleView != null)
                    titleView.setText(item.getName());

                if (mode != 4) {
                    // The type text is only written in modes 1 and 2, and only when the class is
                    // known. Otherwise the view keeps its current text, which is the placeholder
                    // on a new row.
                    if ((mode == 2 || mode == 1) && item.getCls() != null) {
                        if (typeView != null)
                            typeView.setText(item.getCls().getDisplayName());
                    }

                    if (imageView != null) {
                        if (item.isActive()) {
                            imageView.setImageDrawable(createColorDrawable("#FF00EB97")); //success
                        } else {
                            imageView.setImageDrawable(createColorDrawable("#FFFF6060")); //alert
                        }
                    }
                }
                if (checkBox != null) {
                    if (mode == 2 || mode == 4) {
                        // The state is always set, with false when the id has no entry, because a
                        // recycled row would otherwise show the previous item's check.
                        Boolean isChecked = checkedStates.get(item.getPromotionId());
                        if (isChecked != null) {
                            checkBox.setChecked(isChecked);
                        } else {
                            checkBox.setChecked(false);
                        }
                    }
                }
            }

            if (showButton != null) {
                if (mode == 6 || mode == 7) {
                    showButton.setVisibility(View.VISIBLE);
                }
            }
        } catch (Exception e) {
            WalkMeLog.error("failed to getView " + e.getMessage());
        }
        return view;
    }

}
