/*
 * Turns a list of string pairs into list rows. Items whose first value is exactly "Public" or
 * "Private" become bold header rows showing that text. All other items become two-line rows, with
 * the first value as the title and the second as the value. getView builds a new row on every call
 * and ignores convertView. The public view fields are overwritten each time, so they point only at
 * the most recently built row.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;

public class PowerModeListAdapter extends BaseAdapter {
    public TextView promotionTitleView;
    public TextView promotionValueView;
    public TextView headerView;
    public Context context;
    /**
     * getCount, getItem and getView read this list directly, so it must be non-null. Every pair
     * needs a non-null first value, which getView compares with equals.
     */
    public ArrayList<Pair<String, String>> items;

    public PowerModeListAdapter(Context context, ArrayList<Pair<String, String>> items) {
        this.context = context;
        this.items = items;
    }

    /**
     * Builds a fresh header TextView, stores it in headerView and returns it. The fixed text
     * "Public" is a default that getView replaces with the item's own label.
     */
    public final TextView createHeaderView() {
        final int padding = ViewUtils2.dpToPx(15);

        headerView = new TextView(context);
        headerView.setText("Public");
        headerView.setTextSize(Theme.DEFAULT_TEXT_SIZE);
        headerView.setId(R.id.abbi_walk_power_mode_list_header_view);
        headerView.setPadding(padding, padding, padding, padding);
        headerView.setTextColor(Color.BLACK);
        headerView.setTypeface(null, Typeface.BOLD);
        headerView.setBackgroundColor(Color.parseColor("#f6f6f6"));
        return headerView;
    }

    public final RelativeLayout createPromotionRow() {
        final int verticalPadding = ViewUtils2.dpToPx(5);
        final int horzPadding = ViewUtils2.dpToPx(8);
        RelativeLayout container = new RelativeLayout(context);
        ViewGroup.LayoutParams params;

        // Blocking descendant focus keeps the title and value TextViews from taking focus, so
        // focus stays with the row rather than its children.
        container.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        container.setPadding(horzPadding, verticalPadding, horzPadding, verticalPadding);

        LinearLayout textContainer = new LinearLayout(context);
        params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        textContainer.setOrientation(LinearLayout.VERTICAL);
        textContainer.setPadding(verticalPadding, verticalPadding, verticalPadding, verticalPadding);
        textContainer.setLayoutParams(params);

        promotionTitleView = new TextView(context);
        promotionTitleView.setFocusable(false);
        promotionTitleView.setFocusableInTouchMode(false);
        promotionTitleView.setClickable(false);
        promotionTitleView.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
        promotionTitleView.setText("User Attributes title");

        // If setting the layout direction fails, the error is only logged and the row is still
        // built.
        try {
            ViewCompat.setLayoutDirection(promotionTitleView, ViewCompat.LAYOUT_DIRECTION_LTR);
        } catch (Throwable ex){
            WalkMeLog.error(ex.getMessage());
        }

        promotionTitleView.setTextColor(Color.parseColor(Theme.TEXT_DARK_ALT));
        promotionTitleView.setTextSize(20f);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        promotionTitleView.setLayoutParams(params);
        promotionTitleView.setTextAppearance(context,
                android.R.style.TextAppearance_Widget_TextView);
        textContainer.addView(promotionTitleView);

        promotionValueView = new TextView(context);
        promotionValueView.setId(R.id.abbi_walk_power_mode_promotion_type_row_list);
        // The value's top padding is half the vertical padding, by integer division, which
        // separates it from the title.
        promotionValueView.setPadding(0, verticalPadding / 2, 0, 0);
        promotionValueView.setText("User Attributes value");
        promotionValueView.setTextColor(Color.parseColor(Theme.OVERLAY_DARK));
        promotionValueView.setTextSize(12f);
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        promotionValueView.setLayoutParams(params);
        textContainer.addView(promotionValueView);

        container.addView(textContainer);
        return container;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every position reports id 0, so the id never tells rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Pair<String, String> currentItem = items.get(position);
        View currentView;

        // Headers are chosen by an exact, case-sensitive match. For example, ("Private", x) gives
        // a header reading "Private", while ("private", x) gives a normal row titled "private".
        if (currentItem.first.equals("Public") || currentItem.first.equals("Private")) {
            currentView = createHeaderView();
            // findViewById also matches the view itself, so this returns the header just created.
            headerView = currentView.findViewById(R.id.abbi_walk_power_mode_list_header_view);
            headerView.setText(currentItem.first);
        } else {
            currentView = createPromotionRow();
            promotionTitleView = currentView.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
            promotionValueView = currentView.findViewById(R.id.abbi_walk_power_mode_promotion_type_row_list);
            if (promotionTitleView != null) promotionTitleView.setText(currentItem.first);
            // Both views come from createPromotionRow, so these checks only guard the id lookups.
            // A missing value view returns the row with its placeholder value text.
            if (promotionValueView == null) {
                return currentView;
            }
            promotionValueView.setText(currentItem.second);
        }
        return currentView;
    }
}
