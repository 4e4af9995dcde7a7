/*
 * Builds power-mode list rows on top of PromotionAdapter: each ScreenGoal's enabled-state icon and
 * subtitle, plus a button that reads recapture or is hidden, depending on the flag given at
 * construction.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

public class PowerModeAdapter extends PromotionAdapter {

  public boolean showRecapture;

  public PowerModeAdapter(Context context, List<? extends ScreenGoal> items, boolean showRecapture) {
    super(context, items);
    this.showRecapture = showRecapture;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    try {
      if (convertView == null) {
        convertView = createPromotionRowWithButton();
      } else {
        titleView = convertView.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
        imageView = convertView.findViewById(R.id.abbi_walk_power_mode_image_view);
        showButton = convertView.findViewById(R.id.abbi_walk_power_mode_show_button_view);
      }

      ScreenGoal item = items.get(position);
      loadStateIcon(imageView, item.isEnabled());
      if (titleView != null) {
        titleView.setText(item.getSubtitle());
      }
      if (showButton != null) {
        if (showRecapture) {
          showButton.setText("recapture");
        } else {
          // INVISIBLE keeps the button's space, so rows with and without the button line up the
          // same way.
          showButton.setVisibility(View.INVISIBLE);
        }
      }
    } catch (Exception e) {
      WalkMeLog.error(e.getMessage());
    }
    return convertView;
  }

}
