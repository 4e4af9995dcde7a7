/*
 * Lists PromotionStore's hidden items inside an EventListFragment and, when editing is allowed,
 * reports a tapped row to the host. onAttach requires the host to implement
 * PromotionListFragment3.PromotionSelectionListener. onCreate then loads the items, reads the
 * arguments, builds the root layout, refreshes it and sets up the list view, in that order.
 * onCreateView returns the layout built there.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import java.util.HashMap;
import java.util.List;

public class PromotionListFragment2 extends EventListFragment {


    public boolean allowToEdit;
    /**
     * Passes the row at the tapped position to the listener as a ScreenGoal. Nothing happens while
     * the listener or the items are null.
     */
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if (listener != null && items != null) {
                listener.onPromotionDetailSelected((ScreenGoal) items.get(position));
            }
        }
    };


    /**
     * A PowerModeAdapter is created only when items exist, so with no items any earlier adapter
     * stays in place. The divider is styled either way, and row taps are wired only when editing
     * is allowed.
     */
    public final void setupListView() {
        if (items != null) {
            adapter = new PowerModeAdapter(context, items, allowToEdit);
        }
        if (listView != null) {
            if (adapter != null) {
                listView.setAdapter(adapter);
            }
            listView.setDivider(new ColorDrawable(Color.parseColor(Theme.DIVIDER_GRAY)));
            listView.setDividerHeight(2);
            if (allowToEdit)
                listView.setOnItemClickListener(itemClickListener);
        }

    }

    @Override
    public void onAttach(Activity context) {
        super.onAttach(context);
        this.context = context;
        try {
            // A host that does not implement the selection listener fails here with a
            // ClassCastException that names the host.
            listener = (PromotionListFragment3.PromotionSelectionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
        try {
            listener = (PromotionListFragment3.PromotionSelectionListener) context;
        } catch (ClassCastException e) {
            throw new ClassCastException(context.toString()
                    + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = getActivity();
        selection = new HashMap<Long, Boolean>();
        // The double cast lets the hidden-item list be stored as ScreenGoal items without
        // an element check.
        items = (List<ScreenGoal>)(Object)(PromotionStore.getInstance().getHiddenItems());
        getArguments().getInt("state");
        // The fragment must have arguments, or this throws. A missing isAllowToEdit key reads as
        // false, which leaves rows untappable.
        allowToEdit = getArguments().getBoolean("isAllowToEdit");

        buildRootLayout();
        refreshList();
        setupListView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Before a root layout exists, an empty View is returned.
        if (rootLayout == null)
            return new View(getContext());
        return rootLayout;
    }
}
