package abbi.io.abbisdk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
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
import java.util.List;
import java.util.Locale;

/**
 * Base list adapter for promotion rows. It builds two row layouts in code, one ending in a check
 * box and one ending in a Show button, and it filters the rows by search text. The constructor
 * keeps the given list as both items and filteredItems, so filterPromotions rewrites the same list
 * that getCount and getItem read, while allItems holds an unfiltered copy to filter from. Each
 * create call overwrites the shared view fields, so they point at the most recently built row;
 * subclasses supply getView.
 */
public abstract class PromotionAdapter extends BaseAdapter {
    public Context context;
    /**
     * This is the same list object as filteredItems, and its size is the row count.
     */
    public List<? extends ScreenGoal> items;
    public List<ScreenGoal> filteredItems;
    public List<ScreenGoal> allItems;
    public HashMap<Long, Boolean> selectionMap;
    /**
     * These fields hold the views of the last row built by a create method; each call replaces
     * them.
     */
    public CheckBox checkBox;
    public TextView titleView;
    public TextView typeView;
    public ImageView imageView;
    public Button showButton;

    public PromotionAdapter(Context context, List<? extends ScreenGoal> items) {
        this.context = context;
        this.items = items;
        // The cast makes no copy, so filtering later changes the list that was passed in.
        this.filteredItems = (List<ScreenGoal>)items;
        // Snapshot of the starting items. Filtering always starts from this copy, so rows removed
        // by one search can come back in the next.
        this.allItems = new ArrayList<ScreenGoal>(filteredItems);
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
        // The id is the title parsed as a long, e.g. title "42" gives 42, and a null title gives
        // -1. Titles must be decimal numbers, otherwise parseLong throws NumberFormatException.
        return items.get(position).getTitle() != null ? Long.parseLong(items.get(position).getTitle()) : -1;
    }

    /**
     * Builds a row with an image frame and two text lines on the left and a check box on the
     * right, laid out left to right.
     */
    public RelativeLayout createPromotionRowWithCheckBox() {

        int padding = ViewUtils2.dpToPx(5);

        final RelativeLayout rowsRelativeLayoutMain = new RelativeLayout(context);
        // Child views can't take focus, so the list row itself receives the taps.
        rowsRelativeLayoutMain.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        rowsRelativeLayoutMain.setPadding(7, padding, 7, padding);
        
        
        LinearLayout pictureWithRow = new LinearLayout(context);
        pictureWithRow.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout pictureFrame = new LinearLayout(context);
        {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int pad = ViewUtils2.dpToPx(15);
            pictureFrame.setPadding(pad, pad, pad, pad);
            layoutParams.gravity = android.view.Gravity.LEFT;
            // This assignment replaces LEFT, so CENTER is the gravity that applies.
            layoutParams.gravity = android.view.Gravity.CENTER;
            pictureFrame.setLayoutParams(layoutParams);
            
            imageView = new ImageView(context);
            imageView.setId(R.id.abbi_walk_power_mode_image_view);
            
            pictureFrame.addView(imageView);
        }

        LinearLayout rowsLinearLayout = new LinearLayout(context);
        {
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowsLinearLayout.setOrientation(LinearLayout.VERTICAL);
            rowsLinearLayout.setPadding(padding, 0, padding, 0);
            rowsLinearLayout.setLayoutParams(layoutParams);

            titleView = new TextView(context);
            {
                // The title isn't focusable or clickable, so taps on it reach the list row.
                titleView.setFocusable(false);
                titleView.setFocusableInTouchMode(false);
                titleView.setClickable(false);
                titleView.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
                titleView.setText("title");
                // Layout direction is forced to LTR; a failure here is logged and the row is still
                // built.
                try {
                    ViewCompat.setLayoutDirection(titleView, ViewCompat.LAYOUT_DIRECTION_LTR);
                } catch (Throwable ignored) {
                    WalkMeLog.error(ignored.getMessage());
                }
                titleView.setTextColor(Color.parseColor(Theme.TEXT_DARK_ALT));
                titleView.setTextSize(20);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                titleView.setLayoutParams(params);
            }
            rowsLinearLayout.addView(titleView);

            typeView = new TextView(context);
            {
                typeView.setId(R.id.abbi_walk_power_mode_promotion_type_row_list);
                typeView.setPadding(0, padding / 2, 0, 0);
                typeView.setText("type");
                typeView.setTextColor(Color.parseColor(Theme.OVERLAY_DARK));
                typeView.setTextSize(12f);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                // The parent is a vertical LinearLayout, which stacks typeView under the title by
                // the order of addView.
                params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.abbi_walk_power_mode_promotion_title_row_list);
                typeView.setLayoutParams(params);
            }
            rowsLinearLayout.addView(typeView);
        }

        pictureWithRow.addView(pictureFrame);
        pictureWithRow.addView(rowsLinearLayout);

        pictureWithRow.setGravity(android.view.Gravity.CENTER_VERTICAL);

        RelativeLayout.LayoutParams pictureWithRowParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Below API 17 none of these rules are added, so the picture block keeps only wrap-content
        // params and the right margin.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                rowsRelativeLayoutMain.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                rowsRelativeLayoutMain.setTextDirection(View.TEXT_DIRECTION_LTR);
            } catch (Throwable ex) {
                WalkMeLog.error(ex.getMessage());
            }
            // LEFT_OF finds the check box by its id when the RelativeLayout lays out, so the check
            // box can be added after this block.
            pictureWithRowParams.addRule(RelativeLayout.LEFT_OF, R.id.abbi_walk_power_mode_check_box_view);
            pictureWithRowParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        }
        // The margin set just after this still applies, because it changes this same params object
        // before layout.
        pictureWithRow.setLayoutParams(pictureWithRowParams);
        // right align
        pictureWithRowParams.setMargins(0, 0, padding, 0);
        
        // Right place check box

        checkBox = new CheckBox(context);
        {
            checkBox.setGravity(android.view.Gravity.CENTER);
            checkBox.setId(R.id.abbi_walk_power_mode_check_box_view);
            // Right padding is twice the other sides (about 10 dp against 5 dp), which keeps the
            // box off the row's edge.
            checkBox.setPadding(padding, padding, padding * 2, padding);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

            checkBox.setLayoutParams(params);

            checkBox.setFocusable(false);
            checkBox.setFocusableInTouchMode(false);
            // The check box isn't clickable, so its checked state is set from code and taps go to
            // the row.
            checkBox.setClickable(false);

            // Tint by state: unchecked (the negated state_checked) uses the light gray, and
            // checked uses the sky blue.
            ColorStateList colorStateList = new ColorStateList(
                    new int[][]{
                            new int[]{-android.R.attr.state_checked},
                            new int[]{android.R.attr.state_checked}
                    },
                    new int[]{
                            Color.parseColor(Theme.GRAY_LIGHT),
                            Color.parseColor(Theme.BLUE_SKY)
                    }
            );

            CompoundButtonCompat.setButtonTintList(checkBox, colorStateList);

        }

        rowsRelativeLayoutMain.addView(pictureWithRow);
        rowsRelativeLayoutMain.addView(checkBox);

        return rowsRelativeLayoutMain;
    }

    /**
     * Same structure as the check box row, but with a single title line and a transparent Show
     * button on the right.
     */
    public RelativeLayout createPromotionRowWithButton() {

        int padding = ViewUtils2.dpToPx(5);

        final RelativeLayout rowsRelativeLayoutMain = new RelativeLayout(context);
        rowsRelativeLayoutMain.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        rowsRelativeLayoutMain.setPadding(7, padding, 7, padding);


        LinearLayout pictureWithRow = new LinearLayout(context);
        pictureWithRow.setOrientation(LinearLayout.HORIZONTAL);

        LinearLayout pictureFrame = new LinearLayout(context);
        {
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int pad = ViewUtils2.dpToPx(15);
            pictureFrame.setPadding(pad, pad, pad, pad);
            layoutParams.gravity = Gravity.START;
            layoutParams.gravity = Gravity.CENTER;
            pictureFrame.setLayoutParams(layoutParams);

            imageView = new ImageView(context);
            imageView.setId(R.id.abbi_walk_power_mode_image_view);

            pictureFrame.addView(imageView);
        }

        LinearLayout rowsLinearLayout = new LinearLayout(context);
        {
            ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            rowsLinearLayout.setOrientation(LinearLayout.VERTICAL);
            rowsLinearLayout.setPadding(padding, 0, padding, 0);
            rowsLinearLayout.setLayoutParams(layoutParams);

            titleView = new TextView(context);
            {
                titleView.setFocusable(false);
                titleView.setFocusableInTouchMode(false);
                titleView.setClickable(false);
                titleView.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
                titleView.setText("promotion title");
                try {
                    ViewCompat.setLayoutDirection(titleView, ViewCompat.LAYOUT_DIRECTION_LTR);
                } catch (Throwable ignored) {
                    WalkMeLog.error(ignored.getMessage());
                }
                titleView.setTextColor(Color.parseColor(Theme.TEXT_DARK_ALT));

                titleView.setTextSize(Theme.DEFAULT_TEXT_SIZE);
                titleView.setGravity(android.view.Gravity.CENTER_VERTICAL);
                RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                titleView.setLayoutParams(params);
            }
            rowsLinearLayout.addView(titleView);
        }

        pictureWithRow.addView(pictureFrame);
        pictureWithRow.addView(rowsLinearLayout);

        pictureWithRow.setGravity(android.view.Gravity.CENTER_VERTICAL);

        RelativeLayout.LayoutParams pictureWithRowParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                rowsRelativeLayoutMain.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
                rowsRelativeLayoutMain.setTextDirection(View.TEXT_DIRECTION_LTR);
            } catch (Throwable ex) {
                WalkMeLog.error(ex.getMessage());
            }
            pictureWithRowParams.addRule(RelativeLayout.LEFT_OF, R.id.abbi_walk_power_mode_show_button_view);
            // -1 is the value of RelativeLayout.TRUE, so this matches the rule in the check box
            // row.
            pictureWithRowParams.addRule(RelativeLayout.ALIGN_PARENT_START, - 1);
        }
        pictureWithRow.setLayoutParams(pictureWithRowParams);
        // right align
        pictureWithRowParams.setMargins(0, 0, padding, 0);

        // Right place open button
        {
            showButton = new Button(context);
            // With a transparent background only the blue "Show" label is visible.
            showButton.setBackgroundColor(Color.TRANSPARENT);
            showButton.setGravity(android.view.Gravity.CENTER);

            showButton.setTextColor(Color.parseColor(Theme.PRIMARY_BLUE));

            showButton.setId(R.id.abbi_walk_power_mode_show_button_view);
            showButton.setPadding(padding, padding, padding * 2, padding);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            params.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);

            showButton.setLayoutParams(params);

            showButton.setFocusable(false);
            showButton.setFocusableInTouchMode(false);
            // Like the check box, the button isn't clickable, so a tap on Show counts as a tap on
            // the row.
            showButton.setClickable(false);

            showButton.setText("Show");
            showButton.setTextSize(Theme.DEFAULT_TEXT_SIZE);
        }

        // The button is added before the picture block; the block's LEFT_OF rule still finds it by
        // id.
        rowsRelativeLayoutMain.addView(showButton);
        rowsRelativeLayoutMain.addView(pictureWithRow);

        return rowsRelativeLayoutMain;
    }

    /**
     * Picks the visible or the invisible icon URL by state and loads it through the shared asset
     * cache; stateOpen must not be null, since it is unboxed.
     */
    public void loadStateIcon(ImageView imageView, Boolean stateOpen) {
        AssetsCache.getInstance().loadImage(stateOpen ? ImageUrls.visibleIcon : ImageUrls.invisibleIcon, imageView);
    }

    /**
     * Keeps items whose subtitle contains the text ignoring case, or whose title contains it as
     * given, e.g. "sale" matches subtitle "Summer SALE". Empty text restores all items.
     */
    public void filterPromotions(String charText) {
        String filterText = charText.toLowerCase(Locale.getDefault());

        List<ScreenGoal> filtered = new ArrayList<>();

        if (filterText.length() == 0) {
            filtered.addAll(allItems);
        }
        else {
            for (ScreenGoal item : allItems) {
                // String.valueOf turns a null title into "null", so this check doesn't throw; the
                // title isn't lower-cased, only the filter text is.
                if ((item.getSubtitle() != null && item.getSubtitle().toLowerCase(Locale.getDefault()).contains(filterText)) || String.valueOf(item.getTitle()).contains(filterText)){
                    filtered.add(item);
                }
            }
        }

        // List equality compares elements in order, so an unchanged result skips both the rewrite
        // and the refresh.
        if (!filtered.equals(filteredItems)) {
            filteredItems.clear();
            filteredItems.addAll(filtered);
            // The list changes at once on the calling thread; only notifyDataSetChanged is posted
            // to run on the main thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    notifyDataSetChanged();
                }
            });
        }
    }

    /**
     * Builds a 23 dp filled circle in the given color; Color.parseColor throws
     * IllegalArgumentException on a color string it can't parse.
     */
    public GradientDrawable createColorDrawable(String color) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setShape(GradientDrawable.OVAL);
        int size = ViewUtils2.dpToPx(23);
        drawable.setSize(size, size);
        drawable.setColor(Color.parseColor(color));
        return drawable;
    }
}
