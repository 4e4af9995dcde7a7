/*
 * Builds an editing overlay panel with a pink oval edit icon, an EDITING title and a two-item
 * menu. Each menu button closes the panel and then reports save or discard to the listener given
 * to the constructor.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class EditingPanel extends PromotionOverlay2 {

    public interface EditingListener extends PromotionListener {
        void onSave();
        void onDiscard();
    }

    /**
     * Typed copy of the constructor listener, kept so the menu clicks can call onSave and
     * onDiscard; both clicks skip the call when it is null.
     */
    public EditingListener listener7;

    public EditingPanel(Context context, WMPromotionObject promotion, EditingListener listener, boolean allowToEdit) {
        super(context, promotion, listener, allowToEdit);
        listener7 = listener;
        List<OverlayPanelView.MenuItem2> items = new ArrayList<>();
        items.add(new OverlayPanelView.MenuItem2("DISCARD EDITS",
            ImageUrls.discardEditsIcon, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Discard closes the panel through hide(), while save below uses
                    // hideAnimated(false); in both cases the listener is called only after the
                    // panel is closed.
                    hide();
                    if (listener7 != null) listener7.onDiscard();
                }
            }));

        items.add(new OverlayPanelView.MenuItem2("SAVE ALL EDITS",
            ImageUrls.saveEditsIcon, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideAnimated(false);
                    if (listener7 != null) listener7.onSave();
                }
            }));

        // The menu is always built, but it is attached only when cardLayout is non-null.
        menuLayout = createMenu(context, items);
        if (cardLayout != null) cardLayout.addView(menuLayout);
    }

    @Override
    public int getLayoutType() {
        return 1;
    }

    @Override
    public String getMainTitle() {
        return "EDITING";
    }

    @Override
    public ImageView createIconView(Context context) {
        ImageView iconView = ViewHelper.createImageView(ViewUtils2.dpToPx(1),
            ImageUrls.editWtIcon, null, context);

        final GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        shape.setColor(Color.parseColor(Theme.PINK));
        ViewUtils2.setViewBackground(iconView, shape);
        iconView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        return iconView;
    }

    /**
     * Selection changes have no effect on this panel.
     */
    @Override
    public void onSelectionChanged(int selection, String customSelection) {
    }
}
