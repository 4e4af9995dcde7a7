/*
 * A RecyclerView adapter that shows one promotion's elements, building the view for each position
 * once through PromotionViewFactory2 with the shared promotion, layout params and listener.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

public class PromotionAdapter3 extends RecyclerView.Adapter<PromotionAdapter3.PromotionViewHolder> {

    public WMPromotionObject promotion;
    public Context context;
    public PromotionCallbacks.Listener listener;
    public List<ElementData> items;
    public RelativeLayout.LayoutParams params;

    public PromotionAdapter3(Context context, List<ElementData> items, WMPromotionObject data, RelativeLayout.LayoutParams params, PromotionCallbacks.Listener listener) {
        this.context = context;
        this.promotion = data;
        this.params = params;
        this.listener = listener;
        this.items = items;
    }


    // the view type equals the position, see getItemViewType
    @Override
    public PromotionViewHolder onCreateViewHolder(ViewGroup parent, int position) {
        // Each position has a view type of its own, so a holder is only ever rebound to the item
        // it was created for. That is why binding can be left empty.
        View view = PromotionViewFactory2.createPromotionView(this.context, promotion,
                items.get(position), params, listener);
        return new PromotionViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PromotionViewHolder holder, int position) {
        // View is populated when created
    }

    @Override
    public int getItemCount() {
        // The list is read on each call, so changes to items only show after the adapter is
        // notified.
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        return position;
    }


    public static class PromotionViewHolder extends RecyclerView.ViewHolder {
        public PromotionViewHolder(View itemView) {
            super(itemView);
        }
    }
}
