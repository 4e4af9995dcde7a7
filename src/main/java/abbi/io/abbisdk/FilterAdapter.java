/*
 * Builds the rows of a filter list shown in an Android list view. Each row is created in code from
 * a (key, text) pair. getView reads the pair's key: "Title" gives a gray heading, "Button" gives a
 * right-aligned action button, and any other key gives a row with an icon, a text and a checkbox.
 * The checkbox is ticked when the text before the parenthesis is in enabledFilters. The icon comes
 * from one of five preloaded bitmaps, or is a colored shape drawn from the key. The adapter also
 * keeps the last created image view and button in fields, so getView and updateButtonColor can act
 * on them after they are built.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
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

public class FilterAdapter extends BaseAdapter {

    /**
     * Names of the filters that are currently on. The list is stored as passed in, not copied, so
     * changes the caller makes are seen here. It sets the initial checkbox states and, when empty,
     * turns the button text gray.
     */
    public ArrayList<String> enabledFilters;
    /**
     * Replaced by every createFilterRow call, so getView must set the icon right after building
     * the row, before another row is created.
     */
    public ImageView imageView;
    public Context context;
    public ArrayList<Pair<String,String>> filters;
    public AdapterView.OnItemClickListener itemClickListener;
    /**
     * Holds only the most recently created button row; updateButtonColor recolors this one and no
     * earlier buttons.
     */
    public Button btn;

    /**
     * Holders filled by AssetsCache in the constructor; getView wraps their bitmaps in a
     * BitmapDrawable each time a row of the matching kind is built.
     */
    public BitmapHolder walkThruImage;
    public BitmapHolder swtImage;
    public BitmapHolder shoutOutImage;
    public BitmapHolder launcherImage;
    public BitmapHolder surveyImage;


    public FilterAdapter(Context mContext,
                         ArrayList<Pair<String, String>> filters,
                         ArrayList<String> enabledFilters) {
        this.context = mContext;
        this.filters = filters;
        this.enabledFilters = enabledFilters;
        walkThruImage = new BitmapHolder();
        swtImage = new BitmapHolder();
        shoutOutImage = new BitmapHolder();
        launcherImage = new BitmapHolder();
        surveyImage = new BitmapHolder();

         // Starts loading the five icons as soon as the adapter exists, so they can be ready
         // before the first rows are drawn.
         AssetsCache.getInstance().loadImage(ImageUrls.walkthruIcon, walkThruImage);
         AssetsCache.getInstance().loadImage(ImageUrls.smartWalkthruIcon, swtImage);
         AssetsCache.getInstance().loadImage(ImageUrls.shoutoutIcon, shoutOutImage);
         AssetsCache.getInstance().loadImage(ImageUrls.launcherIcon, launcherImage);
         AssetsCache.getInstance().loadImage(ImageUrls.surveyIcon, surveyImage);


    }

    /**
     * Returns a white full-width strip with the button pushed to the right, and stores the button
     * in btn for later recoloring.
     */
    public final RelativeLayout createButtonRow(String title) {
        int buttonPadding = ViewUtils2.dpToPx(15);


        RelativeLayout rl = new RelativeLayout(context);
        LinearLayout ll = new LinearLayout(context);
        ViewGroup.LayoutParams lLParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setOrientation(LinearLayout.VERTICAL);
        ll.setLayoutParams(lLParams);
        ll.setBackgroundColor(Color.WHITE);
        ll.setGravity(Gravity.RIGHT);
        btn = new Button(context);
        btn.setText(title);
        btn.setTextSize(14);
        btn.setBackgroundColor(Color.TRANSPARENT);
        btn.setPadding(buttonPadding,buttonPadding,buttonPadding,buttonPadding);
        btn.setGravity(Gravity.RIGHT);
        // No text color is set when filters are enabled, so a new button keeps the default color
        // until updateButtonColor sets it to black.
        if(enabledFilters.isEmpty()) {

            btn.setTextColor(Color.GRAY);
        }

        LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        btn.setLayoutParams(LLParams);

        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(itemClickListener != null) {
                    // The listener is called with null views and position and id 0, so it cannot
                    // tell which row fired it and must read adapter state such as enabledFilters
                    // instead.
                    itemClickListener.onItemClick(null, null, 0, 0);
                }
                WalkMeLog.debug("");

            }
        });

        ll.addView(btn);
        rl.addView(ll);

        return rl;

    }

    /**
     * Call this after changing enabledFilters so the button shows gray when the list is empty and
     * black otherwise; it does nothing before any button row exists.
     */
    public void updateButtonColor(){

        if(btn!=null)
        {
            if(enabledFilters.isEmpty()) {
                btn.setTextColor(Color.GRAY);
            }
            else
                btn.setTextColor(Color.BLACK);

        }

    }
    public void setItemClickListener(AdapterView.OnItemClickListener itemClickListener)
    {
        this.itemClickListener = itemClickListener;
    }

    /**
     * A heading row: gray 16sp text on white, with 15dp padding on every side.
     */
    public final RelativeLayout createTitleRow(String title) {
        int textPadding = ViewUtils2.dpToPx(15);

        RelativeLayout rl = new RelativeLayout(context);

        TextView tw = new TextView(context);
        tw.setText(title);
        tw.setTextColor(Color.GRAY);
        tw.setTextSize(16);
        tw.setBackgroundColor(Color.WHITE);
        tw.setPadding(textPadding,textPadding,textPadding,textPadding);

        // this creates a LinearLayout.LayoutParams programmatically
        // for the TextView above.
        LinearLayout.LayoutParams LLParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        tw.setLayoutParams(LLParams);
        rl.addView(tw);

        return rl;

    }

    /**
     * Layout is an icon box and a text column placed on the left, with a checkbox fixed to the
     * right edge and centered vertically.
     */
    public final RelativeLayout createFilterRow(String promoAndOs) {

        int textPadding = ViewUtils2.dpToPx(5);

        RelativeLayout rl = new RelativeLayout(context);
        // Blocks descendants from taking focus, so the list item itself gets the tap and not the
        // checkbox or text.
        rl.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

        int rlPaddingDefault = 7;
        rl.setPadding(rlPaddingDefault, textPadding, rlPaddingDefault, textPadding);


        //add first linear layout
        LinearLayout firstLayoutLinear = new LinearLayout(context);
        firstLayoutLinear.setOrientation(LinearLayout.HORIZONTAL);

        //add inner linear layout
        LinearLayout innerLinearLayout = new LinearLayout(context);
        LinearLayout.LayoutParams innerLinearLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        int padding = ViewUtils2.dpToPx(15);
        innerLinearLayout.setPadding(padding,padding,padding,padding);
        innerLinearLayoutParams.gravity = Gravity.LEFT;
        innerLinearLayoutParams.gravity = Gravity.CENTER;
        // Apply the layout parameters to the image container
        innerLinearLayout.setLayoutParams(innerLinearLayoutParams);

        //current image view
        imageView = new ImageView(context);

        // A fixed id, so every filter row's image view shares the same id inside its own row.
        imageView.setId(R.id.abbi_walk_power_mode_image_view);

        innerLinearLayout.addView(imageView);


        // add second text-view layout
        LinearLayout secondLayoutLinear = new LinearLayout(context);
        ViewGroup.LayoutParams secondLayoutLinearParams = new ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        secondLayoutLinear.setOrientation(LinearLayout.VERTICAL);

        secondLayoutLinear.setPadding(textPadding, 0, textPadding, 0);
        secondLayoutLinear.setLayoutParams(secondLayoutLinearParams);


        TextView tw = new TextView(context);
        tw.setFocusable(false);
        tw.setFocusableInTouchMode(false);
        tw.setClickable(false);

        tw.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
        tw.setText(promoAndOs);

        // The layout direction call is wrapped in try/catch; a failure is only logged and the row
        // is still built.
        try {
            ViewCompat.setLayoutDirection(tw, ViewCompat.LAYOUT_DIRECTION_LTR);
        } catch (Throwable t) {
            WalkMeLog.error(t.getMessage());
        }
        tw.setTextColor(Color.parseColor(Theme.TEXT_DARK_ALT));
        tw.setTextSize(20);

        // this creates a RelativeLayout.LayoutParams programmatically
        // for the TextView above.
        RelativeLayout.LayoutParams RLParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tw.setLayoutParams(RLParams);
        secondLayoutLinear.addView(tw);


        firstLayoutLinear.addView(innerLinearLayout);
        firstLayoutLinear.addView(secondLayoutLinear);
        firstLayoutLinear.setGravity(Gravity.CENTER_VERTICAL);

        // Set the height and width for the layout parameters
        RelativeLayout.LayoutParams firstLayoutLinearParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        // Layout direction and the LEFT_OF/ALIGN_PARENT_START rules are applied only on API 17 and
        // above; below that the text block has no rule tying it to the checkbox.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {

            //set layout direction
            try {
                rl.setLayoutDirection(View.LAYOUT_DIRECTION_LTR);
            } catch (Throwable t) {
                WalkMeLog.error(t.getMessage());
            }
            rl.setTextDirection(View.TEXT_DIRECTION_LTR);

            // LEFT_OF refers to the checkbox id, which is only assigned further down;
            // RelativeLayout resolves the rule at layout time, so this order works.
            firstLayoutLinearParams.addRule(RelativeLayout.LEFT_OF, R.id.abbi_walk_power_mode_check_box_view);
            firstLayoutLinearParams.addRule(RelativeLayout.ALIGN_PARENT_START, RelativeLayout.TRUE);
        }
        firstLayoutLinear.setLayoutParams(firstLayoutLinearParams);
        // Changes the params object that was already set on the layout, so the 5dp right margin
        // still takes effect.
        firstLayoutLinearParams.setMargins(0,0,textPadding,0);

        rl.addView(firstLayoutLinear);

        //add checkbox
        CheckBox checkBox = new CheckBox(context);
        checkBox.setGravity(Gravity.CENTER);

        //checkbox
        checkBox.setId(R.id.abbi_walk_power_mode_check_box_view);

        checkBox.setPadding(textPadding,textPadding,textPadding*2,textPadding);

        RelativeLayout.LayoutParams checkboxLLParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        checkboxLLParams.addRule(RelativeLayout.CENTER_VERTICAL,RelativeLayout.TRUE);
        checkboxLLParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT,RelativeLayout.TRUE);
        checkBox.setLayoutParams(checkboxLLParams);

        // With focus and clicks turned off, the checkbox only shows state; it is set from
        // enabledFilters when the row is built.
        checkBox.setFocusable(false);
        checkBox.setFocusableInTouchMode(false);
        checkBox.setClickable(false);

        // Takes the filter name as the text before " (". For "Survey (iOS)" the "(" is at 7, so
        // index is 6 and the name is "Survey". Text with no "(" gives -2, substring throws, and
        // getView's catch logs the error.
        int index = promoAndOs.indexOf("(")-1;
        if(enabledFilters.contains(promoAndOs.substring(0,index))) {
            checkBox.setChecked(true);
        }

        // Light gray tint when unchecked and sky blue when checked; the tint is applied through
        // the compat helper so older APIs get it too.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_checked}, // unchecked
                        new int[]{android.R.attr.state_checked}  // checked
                },
                new int[]{
                        Color.parseColor(Theme.GRAY_LIGHT),
                        Color.parseColor(Theme.BLUE_SKY)
                }
        );
        CompoundButtonCompat.setButtonTintList(checkBox,colorStateList);

        rl.addView(checkBox);

        rl.setBackgroundColor(Color.WHITE);

        return rl;
    }

    /**
     * A 23dp square filled with the given color string; an invalid color makes parseColor throw,
     * and getView catches that.
     */
    public final GradientDrawable createRectangleDrawable(String color) {
        GradientDrawable shape = new GradientDrawable();

        shape.setShape(GradientDrawable.RECTANGLE);

        int size = ViewUtils2.dpToPx(23);

        shape.setSize(size, size);
        shape.setColor(Color.parseColor(color));

        return shape;
    }


    /**
     * Same as the square above but an oval, 23dp wide, used for the two keys that are drawn round.
     */
    public final GradientDrawable createOvalDrawable(String color) {
        GradientDrawable shape = new GradientDrawable();

        shape.setShape(GradientDrawable.OVAL);

        int size = ViewUtils2.dpToPx(23);

        shape.setSize(size, size);
        shape.setColor(Color.parseColor(color));

        return shape;
    }


    @Override
    public int getCount() {
        return filters.size();
    }

    @Override
    public Object getItem(int position) {
        return filters.get(position);
    }

    /**
     * Every row reports id 0.
     */
    @Override
    public long getItemId(int listPosition) {
        return 0;
    }

    /**
     * Builds a new row on every call and ignores convertView for reuse; convertView is returned
     * only when building throws.
     */
    @Override
    public View getView(int listPosition, View convertView, ViewGroup parent) {

        View rowView = convertView;
        try {
            Pair<String, String> curFilter = filters.get(listPosition);

            // The pair's first value selects the row type, and the second value is the text shown.
            switch (curFilter.first) {
                case "Title":
                    rowView = createTitleRow(curFilter.second);
                    break;
                case "Button":
                    rowView = createButtonRow(curFilter.second);
                    break;
                default:
                    rowView = createFilterRow(curFilter.second);

                    // imageView was just set by createFilterRow, so the icon lands in the row
                    // being returned.
                    if (this.imageView != null) {
                        switch (curFilter.first) {
                            case "WalkThru":
                                imageView.setImageDrawable(new BitmapDrawable(context.getResources(), walkThruImage.getBitmap()));
                                break;

                            case "SWT":
                                imageView.setImageDrawable(new BitmapDrawable(context.getResources(), swtImage.getBitmap()));
                                break;

                            case "ShoutOut":
                                imageView.setImageDrawable(new BitmapDrawable(context.getResources(), shoutOutImage.getBitmap()));
                                break;

                            case "Launcher":
                                imageView.setImageDrawable(new BitmapDrawable(context.getResources(), launcherImage.getBitmap()));
                                break;

                            case "Survey":
                                imageView.setImageDrawable(new BitmapDrawable(context.getResources(), surveyImage.getBitmap()));
                                break;

                            // These two color keys are drawn as ovals; any other key that matches
                            // no icon name is parsed as a color and drawn as a square.
                            case "#FF00EB97":
                            case "#FFFF6060":
                                imageView.setImageDrawable(createOvalDrawable(curFilter.first));
                                break;

                            default:
                                imageView.setImageDrawable(createRectangleDrawable(curFilter.first));
                        }
                    }
            }

        } catch (Exception ex) {
            // Any failure, such as a bad color key or text without "(", is only logged, and the
            // method returns convertView, which may be null.
            WalkMeLog.error("Failed to create filter " + ex.getMessage());
        }

        return rowView;
    }
}
