/*
 * Builds the power mode overlay: a header row with app info and exit buttons, and a two-by-two
 * grid of new capture, captured items, preview and simulate buttons inside the panel from
 * OverlayPanelView. Every button hides the panel before calling its PowerModeListener method.
 * editMode decides whether new capture can be tapped and how the preview button is labelled. The
 * grid's layout params depend on orientation and are set when the rows are built and again in
 * updateLayout.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class PowerModeMenu extends OverlayPanelView {

    /**
     * Callbacks for each menu action; each one runs after the menu has hidden itself.
     */
    public interface PowerModeListener extends DismissListener {
        void startNewCapture();

        void openCapturedItems();

        void openPreview();

        void openSimulate();

        void openAppInfo();

        void exitPowerMode();
    }

    public PowerModeListener listener;
    /**
     * Vertical holder of the two button rows. It is null until buildMenuRows runs, and
     * updateLayout checks for that.
     */
    public LinearLayout rowsContainer;
    public boolean editMode ;

    /**
     * Order matters here: listener and editMode must be set before buildMenuRows, which reads both
     * fields. The header row goes into cardLayout and the grid into contentLayout, and either is
     * skipped when its container is null.
     */
    public PowerModeMenu(Context context, PowerModeListener listener, boolean editMode) {
        super(context, listener);

        loadButtonIcons(); // pre-cache

        this.listener = listener;
        this.editMode = editMode;
        /* top-row*/
        List<MenuItem2> top = new ArrayList<>();
        top.add(new MenuItem2("APP INFO", ImageUrls.appInfoIcon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                if (listener != null)
                    listener.openAppInfo();
            }
        }));

        top.add(new MenuItem2("EXIT POWER MODE", ImageUrls.exitPowermodeIcon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                if (listener != null) {
                    listener.exitPowerMode();
                }
            }
        }));
        // menuLayout is inherited and gets the header row; it is attached only when the card
        // container exists.
        menuLayout = createMenu(context, top);
        if (cardLayout != null) {
            cardLayout.addView(menuLayout);
        }

        if(subtitleView != null){
            subtitleView.setText(SessionData.getInstance().getAppName());
        }
        buildMenuRows(context);
    }

    /* rowgroup */
    public final LinearLayout createRowGroup(Context context, List<MenuItem2> rowItems) {
        // Lays the items side by side with grey dividers only between them, not at the ends. Zero
        // height with weight 1 gives each row an equal share of the container's height.
        LinearLayout rowGroup = new LinearLayout(context);
        rowGroup.setOrientation(LinearLayout.HORIZONTAL);
        for (MenuItem2 i : rowItems) {
            RelativeLayout b = createMenuButton(context, i.getLabel(), i.getIconUrl(), i.getListener());
            rowGroup.addView(b);
        }

        Drawable div_drawble = new ColorDrawable(Color.parseColor("#7f7f7f"));
        rowGroup.setDividerDrawable(div_drawble);
        rowGroup.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

        LinearLayout.LayoutParams groupParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
        groupParam.weight = 1;
        rowGroup.setLayoutParams(groupParam);
        return rowGroup;
    }


    /**
     * An item with a null listener is drawn at half opacity and gets no click handler, which is
     * how editMode disables new capture.
     */
    public final RelativeLayout createMenuButton(Context context, String name, String iconUrl, View.OnClickListener listener) {

        RelativeLayout item = new RelativeLayout(context);

        RelativeLayout inerItem = new RelativeLayout(context);
        // The 140 by 114 dp inner box is centred in the weighted cell and is the clickable area;
        // the label sits 80 dp below its top.
        RelativeLayout.LayoutParams innerParams = new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(140), ViewUtils2.dpToPx(114));
        innerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        item.addView(inerItem, innerParams);

        TextView nameView = new TextView(context);
        nameView.setText(name);
        nameView.setTextColor(Color.parseColor("#202225"));
        if (listener == null) {
            nameView.setAlpha(0.5f);
        }
        nameView.setTextSize(13);
        nameView.setGravity(Gravity.CENTER_HORIZONTAL);

        RelativeLayout.LayoutParams textParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        textParams.topMargin = ViewUtils2.dpToPx(80);
        textParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        inerItem.addView(nameView, textParams);

        ImageView iconView = new ImageView(context);
        RelativeLayout.LayoutParams imgParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        imgParams.topMargin = ViewUtils2.dpToPx(26);
        imgParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
        // The icon is added to the outer cell, 26 dp from its top, rather than to the clickable
        // inner box.
        item.addView(iconView, imgParams);
        AssetsCache.getInstance().loadImage(iconUrl, iconView);
        if (listener == null) {
            iconView.setAlpha(0.5f);
        }
        if (listener != null) {
            inerItem.setOnClickListener(listener);
        }

        // Width 0 with weight 1 splits the row evenly, so two items each take half.
        LinearLayout.LayoutParams itemParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
        itemParams.weight = 1;
        item.setLayoutParams(itemParams);
        return item;
    }

    @Override
    public String getMainTitle() {
        return "POWER MODE";
    }

    @Override
    public ImageView createIconView(Context context) {
        // Places the logo on a filled oval in the theme's primary blue, scaled to fit inside.
        ImageView iconContainer = ViewHelper.createImageView(ViewUtils2.dpToPx(1), ImageUrls.walkmeLogo, null, context);
        GradientDrawable round = new GradientDrawable();
        round.setShape(GradientDrawable.OVAL);
        round.setColor(Color.parseColor(Theme.PRIMARY_BLUE));
        ViewUtils2.setViewBackground(iconContainer, round);
        iconContainer.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return iconContainer;
    }

    @Override
    public void updateLayout() {
        super.updateLayout();
        if (rowsContainer != null) {
            RelativeLayout.LayoutParams menuParams;
            if (landscape) {
                menuParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
                menuParams.topMargin = ViewUtils2.dpToPx(20);
                menuParams.bottomMargin = ViewUtils2.dpToPx(20);
            } else {
                int width = ViewUtils2.getWindowSize().x;
                int menuHeight = (int) (width * 0.86f);
                menuParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, menuHeight);
                menuParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                menuParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                menuParams.topMargin = ViewUtils2.dpToPx(36);
            }
            menuParams.leftMargin = ViewUtils2.dpToPx(15);
            menuParams.rightMargin = ViewUtils2.dpToPx(15);
            rowsContainer.setLayoutParams(menuParams);
        }
    }

    /**
     * Requests all six icons with no target view, so they can be fetched before the buttons ask
     * for them.
     */
    public final void loadButtonIcons(){
        AssetsCache.getInstance().loadImage(ImageUrls.captureIcon, (ImageView) null);
        AssetsCache.getInstance().loadImage(ImageUrls.capturedItemsIcon, (ImageView) null);
        AssetsCache.getInstance().loadImage(ImageUrls.previewIcon2, (ImageView) null);
        AssetsCache.getInstance().loadImage(ImageUrls.simulateIcon2, (ImageView) null);
        AssetsCache.getInstance().loadImage(ImageUrls.appInfoIcon, (ImageView) null);
        AssetsCache.getInstance().loadImage(ImageUrls.exitPowermodeIcon, (ImageView) null);
    }

    public final void buildMenuRows(Context context) {
        /* row-1 */
        List<MenuItem2> top = new ArrayList<>();
        // Outside edit mode this item gets a null listener, so it is drawn dimmed and ignores
        // taps.
        top.add(new MenuItem2("NEW CAPTURE", ImageUrls.captureIcon, editMode ? new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                if (listener != null)
                    listener.startNewCapture();
            }
        } : null));
        top.add(new MenuItem2("CAPTURED ITEMS", ImageUrls.capturedItemsIcon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                if (listener != null)
                    listener.openCapturedItems();
            }
        }));
        LinearLayout gridTop = createRowGroup(context, top);
        // The list is reused for the second row; the first row's buttons were already built from
        // it.
        top.clear();

        /* row-2 */
        String previewLabel = !editMode ? "PREVIEW" : "PREVIEW & EDIT" ;
        top.add(new MenuItem2(previewLabel, ImageUrls.previewIcon2, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                if (listener != null)
                    listener.openPreview();
            }
        }));
        top.add(new MenuItem2("SIMULATE", ImageUrls.simulateIcon2, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hide();
                if (listener != null)
                    listener.openSimulate();
            }
        }));

        LinearLayout gridBottom = createRowGroup(context, top);

        //grid-root
        rowsContainer = new LinearLayout(context);
        rowsContainer.setOrientation(LinearLayout.VERTICAL);
        Drawable div_drawble = new ColorDrawable(Color.parseColor("#7f7f7f"));
        rowsContainer.setDividerDrawable(div_drawble);
        rowsContainer.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);
        rowsContainer.addView(gridTop);
        rowsContainer.addView(gridBottom);

        //main grid-layout
        RelativeLayout.LayoutParams gridParams;
        // landscape is the inherited orientation flag at build time; updateLayout sets these
        // params again later.
        if (landscape) {
            gridParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            gridParams.topMargin = ViewUtils2.dpToPx(20);
            gridParams.bottomMargin = ViewUtils2.dpToPx(20);
        } else {
            int width = ViewUtils2.getWindowSize().x;
            int menuHeight = (int) (width * 0.86f);
            gridParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, menuHeight);
            gridParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            gridParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            gridParams.topMargin = ViewUtils2.dpToPx(36);
        }
        gridParams.leftMargin = ViewUtils2.dpToPx(15);
        gridParams.rightMargin = ViewUtils2.dpToPx(15);

        // Without the inherited content container the grid is built but never shown.
        if (contentLayout != null) {
            contentLayout.addView(rowsContainer, gridParams);
        }
    }
}
