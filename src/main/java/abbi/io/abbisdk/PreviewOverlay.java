/*
 * Draws the preview-mode overlay on top of PromotionOverlay2. A card holds either a two-entry menu
 * (refresh campaign, stop preview) or a panel showing the selected step number and its text.
 * onSelectionChanged picks the panel when both a step index and a text arrive and the menu
 * otherwise, and show() resets to the menu. The back button opens a popup with "preview another"
 * and "change language" entries, whose choices hide the overlay and, when a listener is set, call
 * the matching PreviewListener method. The panel's size and position depend on the landscape flag
 * and are reapplied in updateLayout.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.GradientDrawable;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.view.ContextThemeWrapper;
import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.PopupMenu;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

// the preview overlay drawn by the SDK
public class PreviewOverlay extends PromotionOverlay2 {

    /**
     * stepValue and textValue are created by buildOverlayLayout; setStepText checks them for null
     * before writing.
     */
    public TextView stepValue;
    public TextView textValue;
    /**
     * Divider on the panel's left edge, shown only in landscape; both buildOverlayLayout and
     * updateLayout set its visibility.
     */
    public View divider2;
    /**
     * The popup last opened from the back button, kept so that hide() or a new back-button tap can
     * dismiss it.
     */
    public PopupMenu menu;
    /**
     * Holds the same listener passed to the superclass, typed as PreviewListener so the
     * preview-only callbacks can be reached.
     */
    public PreviewListener listener4;
    public RelativeLayout container;
    /**
     * The icons are loaded through AssetsCache at construction, and their drawables are read each
     * time the popup is built.
     */
    public ImageView languageIcon;
    public ImageView refreshIcon;

    /**
     * Adds the four preview actions to PromotionListener; the overlay calls each one only after
     * hiding itself.
     */
    public interface PreviewListener extends PromotionListener {
        void onChangeLanguage();
        void onRefreshCampaign();
        void onPreviewAnother();
        void onStopPreview();
    }

    public PreviewOverlay(Context context, WMPromotionObject promotion, PreviewListener listener, boolean landscape) {
        super(context, promotion, listener, landscape);

        listener4 = listener;

        List<MenuItem2> previewMenuModel = new ArrayList<>();

        //add menu items
        previewMenuModel.add(new MenuItem2("REFRESH CAMPAIGN", ImageUrls.refreshPreviewIcon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Refresh hides with hideAnimated(true) while stop uses hideAnimated(false); the
                // listener is called after the hide either way.
                hideAnimated(true);
                if(listener4!= null) {
                    listener4.onRefreshCampaign();
                }
            }
        }));
        previewMenuModel.add(new MenuItem2("STOP PREVIEW", ImageUrls.exitPreviewIcon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideAnimated(false);
                if(listener4!=null) {
                    listener4.onStopPreview();
                }
            }
        }));

        // Two views alternate in cardLayout: menuLayout, the menu, and container, the step/text
        // panel. switchView keeps only one of them attached.
        menuLayout = createMenu(context, previewMenuModel);
        container = buildOverlayLayout(context);


        // The card starts on the menu. attachMenuListener can only wire the popup if the base
        // class has already provided backButton.
        switchView(false);
        attachMenuListener();

        languageIcon = new ImageView(context);
        refreshIcon = new ImageView(context);
        AssetsCache.getInstance().loadImage(ImageUrls.languageIcon, languageIcon);
        AssetsCache.getInstance().loadImage(ImageUrls.previewAnotherIcon, refreshIcon);
    }

    @Override
    public void hide() {
        // An open popup is dismissed too, so it does not stay on screen after the overlay has
        // gone.
        super.hideAnimated(false);

        if(menu != null) {
            menu.dismiss();
        }
    }

    @Override
    public void onSelectionChanged(int stepIndex, String text) {
        //switch to other view if step_number & text exist
        boolean useSelectionView = stepIndex!= -1 && text!= null;

        if(useSelectionView) {
            setStepText(stepIndex, text);
        }

        switchView(useSelectionView);
    }

    @Override
    public void onStepSelected(Point point) {
        super.onStepSelected(point);
    }

    @Override
    public void show() {
        super.show();
        //make sure correct view is being shown
        switchView(false);
    }

    public final void setStepText(int index, String text){
        if(container!= null) {
            if (stepValue != null) {
                // String.format uses the default locale, so the step number is written with that
                // locale's digits; 3 becomes "3" in English.
                stepValue.setText(String.format("%d", index));
            }
            if (textValue != null) {
                textValue.setText(text);
            }
        }
    }

    @Override
    public ImageView createIconView(Context context) {

        // The preview icon sits on a green oval drawn by a GradientDrawable, and CENTER_INSIDE
        // keeps the image within the oval.
        ImageView icon = ViewHelper.createImageView(ViewUtils2.dpToPx(1), ImageUrls.previewWtIcon, null, context);

        // set green background of gradient drawable
        GradientDrawable iconBg = new GradientDrawable();
        iconBg.setShape(GradientDrawable.OVAL);
        iconBg.setColor(Color.parseColor(Theme.GREEN));

        ViewUtils2.setViewBackground(icon, iconBg);
        icon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        return icon;
    }

    @Override
    public void updateLayout() {
        // Reapplies the same params as buildOverlayLayout after the base layout update. In
        // landscape the panel is 240x64dp, centred vertically, with a 48dp right margin; in
        // portrait it spans the full width, is 72dp tall and sits at the bottom. Both are
        // right-aligned.
        super.updateLayout();

        RelativeLayout.LayoutParams params = null;

        if(container !=null) {
            if(landscape) {
                params = new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(240), ViewUtils2.dpToPx(64));
                params.addRule(RelativeLayout.CENTER_VERTICAL);
                params.rightMargin = ViewUtils2.dpToPx(48);
            } else {
                params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, ViewUtils2.dpToPx(72));
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            }

            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            container.setLayoutParams(params);
        }

        if(divider2 !=null) {
            divider2.setVisibility(landscape ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public final void switchView(boolean useSelected) {
        View show = useSelected? container : menuLayout;
        View hide = useSelected? menuLayout : container;
        boolean setVisibility = useSelected;

        // The hidden view is detached from whatever parent holds it, and the shown view is added
        // only when it has no parent. This keeps repeated calls from adding a view twice, which
        // ViewGroup.addView would reject.
        if (hide != null && hide.getParent() != null) {
            ((ViewGroup)hide.getParent()).removeView(hide);
        }
        if(cardLayout!=null && show!= null && show.getParent() == null) {
            cardLayout.addView(show);
        }

        if(backButton!= null) {
            // The back button is hidden while the step panel is up and visible while the menu is
            // up.
            backButton.setVisibility(setVisibility ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Builds two rows, each a header and a value: "STEP #:" above, with "TEXT:" 8dp below it. The
     * result is stored in container by the constructor.
     */
    public final RelativeLayout buildOverlayLayout(Context context){
        RelativeLayout root = new RelativeLayout(context);
        RelativeLayout.LayoutParams params;

        if(landscape) {
            params = new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(240), ViewUtils2.dpToPx(64));
            params.addRule(RelativeLayout.CENTER_VERTICAL);
            params.rightMargin = ViewUtils2.dpToPx(48);
        } else {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, ViewUtils2.dpToPx(72));
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        }

        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        root.setLayoutParams(params);

        RelativeLayout col1 = new RelativeLayout(context);
        RelativeLayout col2 = new RelativeLayout(context);

        TextView headerText = new TextView(context);
        headerText.setText("STEP #:");
        headerText.setTextColor(Color.parseColor("#aabed2"));
        headerText.setTextSize(13);
        // IDs from nextId let the RIGHT_OF and BELOW rules point at the headers and col1.
        headerText.setId(nextId++);
        int stepHeaderId = headerText.getId();

        RelativeLayout.LayoutParams headerParams = new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(80), RelativeLayout.LayoutParams.FILL_PARENT);
        headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        headerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        headerParams.leftMargin = ViewUtils2.dpToPx(16);

        // The header gets a fixed 80dp width and a 16dp left margin, so its value view starts 96dp
        // from the row's left edge.
        col1.addView(headerText, headerParams);

        headerText = new TextView(context);
        headerText.setText("TEXT:");
        headerText.setTextColor(Color.parseColor("#aabed2"));
        headerText.setTextSize(13);
        headerText.setId(nextId++);
        int textHeaderId = headerText.getId();


        // The same params object is reused for the TEXT header. It sits in a different row, so the
        // 80dp width and 16dp margin apply to it as well.
        col2.addView(headerText, headerParams);

        stepValue = new TextView(context);
        stepValue.setTextColor(Color.parseColor("#202225"));
        stepValue.setTextSize(15);

        RelativeLayout.LayoutParams valueParams = new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(200), RelativeLayout.LayoutParams.FILL_PARENT);
        valueParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        // RIGHT_OF only finds the header because the header was given an id before being added.
        valueParams.addRule(RelativeLayout.RIGHT_OF, stepHeaderId);

        col1.addView(stepValue, valueParams);

        textValue = new TextView(context);
        textValue.setTextColor(Color.parseColor("#202225"));
        textValue.setTextSize(15);

        valueParams = new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(200), RelativeLayout.LayoutParams.FILL_PARENT);
        valueParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        valueParams.addRule(RelativeLayout.RIGHT_OF, textHeaderId);

        col2.addView(textValue, valueParams);

        headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, ViewUtils2.dpToPx(24));
        headerParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        headerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        root.addView(col1, headerParams);

        // col1 gets its id before col2 is laid out, because the BELOW rule for col2 points at that
        // id.
        col1.setId(nextId++);

        headerParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, ViewUtils2.dpToPx(24));
        headerParams.addRule(RelativeLayout.BELOW, col1.getId());
        headerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        headerParams.topMargin = ViewUtils2.dpToPx(8);

        root.addView(col2, headerParams);

        divider2 = new View(context);
        divider2.setBackgroundColor(Color.parseColor("#7f7f7f"));

        // The divider is 1dp wide and spans the panel's full height on its left edge.
        RelativeLayout.LayoutParams dividerParams = new RelativeLayout.LayoutParams(ViewUtils2.dpToPx(1), RelativeLayout.LayoutParams.FILL_PARENT);
        dividerParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        dividerParams.addRule(RelativeLayout.CENTER_VERTICAL);

        root.addView(divider2, dividerParams);
        divider2.setVisibility(landscape? View.VISIBLE : View.INVISIBLE);


        return root;
    }

    @Override
    public String getMainTitle() {
        return "PREVIEWING";
    }

    @Override
    public int getLayoutType() {
        return 0;
    }

    public final void attachMenuListener(){
        // The popup can only be opened if backButton exists when the constructor calls this
        // method.
        if(backButton!= null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        if (menu != null) {
                            menu.dismiss();
                        }

                        Context context = getContext();
                        // The appcompat PopupMenu needs an AppCompat theme, so the overlay's
                        // context is wrapped with Theme_AppCompat_Light.
                        Resources.Theme theme = context.getResources().newTheme();
                        theme.applyStyle(R.style.Theme_AppCompat_Light, false);
                        ContextThemeWrapper wrapper = new ContextThemeWrapper(context, theme);

                        menu = new PopupMenu(wrapper, v);
                        // Item ids 0 and 1 are the values the click switch below matches on.
                        menu.getMenu().add(Menu.NONE, 0, Menu.NONE, "Preview Another Campaign").setIcon(refreshIcon.getDrawable());
                        menu.getMenu().add(Menu.NONE, 1, Menu.NONE, "Change Campaign Language").setIcon(languageIcon.getDrawable());


                        menu.setOnMenuItemClickListener(
                                new PopupMenu.OnMenuItemClickListener() {
                                    @Override
                                    public boolean onMenuItemClick(MenuItem item) {
                                        if(listener4!= null) {
                                            // The overlay is hidden before either callback runs.
                                            // An unmatched id still hides the overlay and reports
                                            // the click as handled.
                                            hide();
                                            switch (item.getItemId()) {
                                                case 0:
                                                    listener4.onPreviewAnother();
                                                    break;
                                                case 1:
                                                    listener4.onChangeLanguage();
                                                    break;
                                            }
                                        }

                                        return true;
                                    }
                                });

                        // Popup menus hide item icons by default, so MenuBuilder's
                        // setOptionalIconsVisible is called by reflection. A failure is logged and
                        // the menu is shown without icons.
                        if(menu.getMenu() instanceof MenuBuilder){
                            try {
                                Method m = menu.getMenu().getClass().getDeclaredMethod("setOptionalIconsVisible", boolean.class);
                                m.setAccessible(true);
                                m.invoke(menu.getMenu(), true);
                            }
                            catch(Exception e){
                                WalkMeLog.error(e.getMessage());
                            }
                        }

                        menu.show();
                    } catch (Exception e) {
                        WalkMeLog.error("failed to config menu " + e.getMessage());
                    }
                }

            });
        }
    }
}
