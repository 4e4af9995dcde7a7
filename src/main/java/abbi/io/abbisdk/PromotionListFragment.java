/*
 * Lists the promotions held in the store and reports taps to the host, which must implement the
 * selection listener. onAttach stores the host as both the context and the listener. onCreate then
 * loads the items, builds the root layout, refreshes the list and wires the adapter and click
 * handler. onCreateView only returns the layout built earlier.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.List;

public class PromotionListFragment extends EventListFragment {

    /**
     * Taps do nothing when there are no items or no listener. Entries whose title is null or "-1"
     * are not reported. A reported item is cast to ElementHolder, so a clicked item of another
     * type throws.
     */
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

            if(items == null){
                return;
            }

            ScreenGoal selectedElement = items.get(position);
            if (listener != null) {

                if ((selectedElement.getTitle() != null) && !selectedElement.getTitle().equals("-1")) {
                    listener.onPromotionClicked((ElementHolder) items.get(position));
                }
            }
        }
    };

    public final void setupList() {

        if (this.items != null) {

            // The adapter is replaced only when items exist; otherwise any adapter already
            // assigned stays. The click listener is attached even when no adapter is set.
            this.adapter = new WalkPowerModeAdapter(context, (List) this.items);
        }

        if (this.listView != null) {
            if (adapter != null) {
                this.listView.setAdapter(adapter);
            }
            this.listView.setOnItemClickListener(itemClickListener);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        this.context = activity;

        try {
            // A failed cast is rethrown with the host's description, so attaching to a host that
            // lacks the listener fails at once.
            this.listener = (PromotionListFragment3.PromotionSelectionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        this.context = context;

        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception
        try {
            // Same check as the Activity overload, applied to a host delivered as a Context.
            this.listener = (PromotionListFragment3.PromotionSelectionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Items are loaded first because setupList builds the adapter from them.
        this.items = PromotionStore.getInstance().getElements();

        buildRootLayout();

        refreshList();
        setupList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Returns an empty View when no root layout was built.
        return this.rootLayout != null ? this.rootLayout : new View(getContext());
    }

}
