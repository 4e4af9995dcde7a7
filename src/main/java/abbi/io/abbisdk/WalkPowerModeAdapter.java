/*
 * Builds list rows for a PromotionAdapter subclass. An item whose title is "-1" becomes a header
 * label showing the item's subtitle. Every other item becomes a promotion row with a button, a
 * state icon chosen by the item's enabled flag, and the subtitle as its text. Rows are created
 * fresh on each getView call, and the view fields are overwritten for every row.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class WalkPowerModeAdapter extends PromotionAdapter{
    public TextView headerView;
    public WalkPowerModeAdapter(Context context, List<ElementHolder> items) {
        super(context, items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        ScreenGoal item = null;
        try {
            // Both branches build a new view, so a passed-in convertView is returned only when
            // building throws before a view is assigned.
            if (convertView == null) {
                item = items.get(position);
                if (item.getTitle() != null && item.getTitle().equals("-1")) {
                    view = createHeaderView();
                    headerView = view.findViewById(R.id.abbi_walk_power_mode_list_header_view);
                    headerView.setText(item.getSubtitle());
                } else {
                    view = createPromotionRowWithButton();
                    // titleView, imageView and showButton are inherited fields, so after a pass
                    // they point to the views of the last row built.
                    titleView = view.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
                    imageView = view.findViewById(R.id.abbi_walk_power_mode_image_view);
                    showButton = view.findViewById(R.id.abbi_walk_power_mode_show_button_view);
                    loadStateIcon(imageView, item.isEnabled());
                    titleView.setText(item.getSubtitle());
                }
            } else {
                item = items.get(position);
                if (item.getTitle() != null && item.getTitle().equals("-1")) {
                    view = createHeaderView();
                    headerView = view.findViewById(R.id.abbi_walk_power_mode_list_header_view);
                    headerView.setText(item.getSubtitle());
                } else {
                    view = createPromotionRowWithButton();
                    titleView = view.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
                    imageView = view.findViewById(R.id.abbi_walk_power_mode_image_view);
                    showButton = view.findViewById(R.id.abbi_walk_power_mode_show_button_view);
                    loadStateIcon(imageView, item.isEnabled());
                    titleView.setText(item.getSubtitle());
                }
            }

        } catch (Exception ex) {
            WalkMeLog.error(ex.getMessage());
        }

        return view;
    }

    /**
     * getView replaces the default text with the item's subtitle. The label gets 15dp of padding
     * on every side and the id that getView looks it up by.
     */
    public final TextView createHeaderView() {
        int offset = ViewUtils2.dpToPx(15);
        TextView label = new TextView(context);
        headerView = label;
        label.setText("Other screen elements");
        label.setTextSize(Theme.DEFAULT_TEXT_SIZE);
        label.setId(R.id.abbi_walk_power_mode_list_header_view);
        label.setPadding(offset, offset,offset,offset);
        return label;
    }

}
