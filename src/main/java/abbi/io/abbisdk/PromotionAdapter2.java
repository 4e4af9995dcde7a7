/*
 * Binds each goal row's subtitle, type, status image and checkbox, and reads the checkbox state
 * from a map keyed by the goal's title parsed as a long. A recycled row has its child views looked
 * up again into the inherited fields, so binding writes into that row and not into the row created
 * last.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.HashMap;
import java.util.List;

public class PromotionAdapter2 extends PromotionAdapter {

    public PromotionAdapter2(Context context, List<? extends ScreenGoal> items, HashMap<Long,Boolean> powerModeList) {
        super(context, items);
        this.selectionMap = powerModeList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {

            convertView = createPromotionRowWithCheckBox();
        }
        else {

            this.titleView = convertView.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
            this.typeView = convertView.findViewById(R.id.abbi_walk_power_mode_promotion_type_row_list);
            this.imageView = convertView.findViewById(R.id.abbi_walk_power_mode_image_view);
            this.checkBox =convertView.findViewById(R.id.abbi_walk_power_mode_check_box_view);
        }

        ScreenGoal item = this.items.get(position);

        if (titleView != null) {
            titleView.setText(item.getSubtitle());
        }

        if (typeView != null) {

            typeView.setText(item.getGoalType());
        }

        if (imageView != null) {

            // Enabled and disabled items get different solid colour drawables.
            imageView.setImageDrawable(item.isEnabled() ? createColorDrawable("#FF00EB97") : createColorDrawable("#FFFF6060"));
        }

        if (selectionMap!= null && checkBox!= null) {

            // The title must parse as a long, or getView throws NumberFormatException. The box is
            // checked only when the map holds a non-null true for that key; a missing key or a
            // null value leaves it unchecked.
            Long key = Long.parseLong(item.getTitle());
            checkBox.setChecked(selectionMap.containsKey(key) && selectionMap.get(key)!=null && selectionMap.get(key));
        }

        return convertView;
    }
}
