/*
 * Adapts a list of ElementData to ViewPager pages, building each page through
 * PromotionViewFactory2 with the shared promotion, layout params and listener. Pages are matched
 * to their views by identity. Right-to-left direction is handled by mirroring each page around its
 * vertical axis.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class PromotionPagerAdapter extends PagerAdapter {

    public List<ElementData> items;
    public WMPromotionObject promotion;
    public RelativeLayout.LayoutParams layoutParams;
    public Context context;
    public PromotionCallbacks.Listener listener;
    public String direction;

    public PromotionPagerAdapter(Context context, List<ElementData> items, WMPromotionObject promotion, RelativeLayout.LayoutParams layoutParams, PromotionCallbacks.Listener listener, String dir) {
        this.context = context;
        this.items = items;
        this.promotion = promotion;
        this.layoutParams = layoutParams;
        this.listener = listener;
        direction = dir;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // The object given here is whatever instantiateItem returned for this position.
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ElementData element = this.items.get(position);
        View view = PromotionViewFactory2.createPromotionView(this.context, this.promotion, element, this.layoutParams, this.listener);

        if (view != null) {
            // Only the exact string "rtl" mirrors a page. Any other value, or null, leaves the
            // view as the factory built it.
            if (direction != null && direction.equals("rtl")) {
                view.setRotationY(180);
            }
            container.addView(view);
        }

        // When the factory returns null, a blank View is returned but never added to the
        // container. isViewFromObject then matches no child for that page, and destroyItem's
        // removeView has nothing to remove.
        return (Object)(view == null ? new View(this.context) : view);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        // Identity comparison works because instantiateItem returns the page view itself as the
        // key object.
        return view == o;
    }

}
