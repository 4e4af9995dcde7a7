/*
 * A list fragment for picking goals in power mode. On create, it loads the store's visible items,
 * builds its layout and binds a PromotionAdapter2 together with the selection map. A click toggles
 * the item's entry in selection, keyed by the numeric id parsed from the item's title, then
 * updates its checkbox and reports the new count. getCheckedIds and getCheckedNames read the
 * selection back, and the host must implement PromotionSelectionListener or attaching throws.
 */
package abbi.io.abbisdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Power mode fragment.
 */
public class PowerModeFragment extends EventListFragment {

    /**
     * An optional count listener; when it is null, clicks send no count updates.
     */
    public MainPagerAdapter.OnCountChangedListener listener2;

    public static MainPagerAdapter.OnCountChangedListener getListener(PowerModeFragment fragment) {
        return fragment.listener2;
    }

    public void setListener(MainPagerAdapter.OnCountChangedListener listener2) {
        this.listener2 = listener2;
    }

    /**
     * Returns the keys whose value is true, in the map's iteration order.
     */
    public long[] getCheckedIds() {
        ArrayList<Long> ids = new ArrayList<>();
        for (Map.Entry<Long, Boolean> entry : selection.entrySet()) {
            if (entry.getValue()) {
                ids.add(entry.getKey());
            }
        }
        int count = ids.size();
        long[] ret = new long[count];
        for (int i = 0 ; i < count ; i++) {
            ret[i] = ids.get(i);
        }
        return ret;
    }

    /**
     * Builds a map from id to subtitle for the items, then returns the checked ids as strings
     * mapped to their subtitles. A title that does not parse as a long throws
     * NumberFormatException, and a checked id with no matching item maps to null.
     */
    public HashMap<String, String> getCheckedNames() {
        HashMap<Long, String> titles = new HashMap<>();
        if (items != null) {
            for (ScreenGoal point : items) {
                titles.put(Long.parseLong(point.getTitle()), point.getSubtitle());
            }
        }
        HashMap<String, String> checked = new HashMap<>();
        for (Map.Entry<Long, Boolean> entry : selection.entrySet()) {
            if (entry.getValue()) {
                checked.put(String.valueOf(entry.getKey()), titles.get(entry.getKey()));
            }
        }
        return checked;
    }

    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // If the list or the item at this position is null, goalId stays 0 and entry 0 is
            // toggled.
            long goalId = 0;
            if (items != null && items.get(position) != null) {
                String key = items.get(position).getTitle();
                goalId = Long.parseLong(key);
            }
            boolean isCkecked;
            // Unchecking removes the entry instead of storing false, so selection.size() counts
            // checked items. For example, the first click on id 5 puts 5→true (count 1), and the
            // second click removes it (count 0).
            if (selection.containsKey(goalId)) {
                isCkecked = selection.get(goalId);
                if (isCkecked) {
                    selection.remove(goalId);
                }
                else {
                    selection.put(goalId, true);
                }
                isCkecked = ! isCkecked;
            }
            else {
                selection.put(goalId, true);
                isCkecked = true;
            }
            CheckBox checkbox = view.findViewById(R.id.abbi_walk_power_mode_check_box_view);
            // sets the newly checked value of checkbox to true or false
            checkbox.setChecked(isCkecked);
            if (getListener(PowerModeFragment.this)!= null) {
                getListener(PowerModeFragment.this).onCountChanged(selection.size());
            }
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        context = activity;
        try {
            // Both onAttach overloads store the context and cast it to the selection listener, so
            // either callback path sets them up.
            listener = (PromotionListFragment3.PromotionSelectionListener) activity;
        } catch (ClassCastException e) {
            // The parent activity doesn't implement the interface, throw an exception
            throw new ClassCastException(activity.toString() + " must implement OnHeadlineSelectedListener");
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;

        try {
            listener = (PromotionListFragment3.PromotionSelectionListener) context;
        } catch (ClassCastException e) {
            // The parent activity doesn't implement the interface, throw an exception
            throw new ClassCastException(context.toString() + " must implement OnHeadlineSelectedListener");
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Items must be loaded first, because refreshList and bindAdapter both read them.
        items = PromotionStore.getInstance().getVisibleItems();
        buildRootLayout();
        refreshList();
        bindAdapter();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns a blank View when no root layout was built.
        return rootLayout != null ? rootLayout : new View(getContext());
    }

    public final void bindAdapter() {
        if (items != null) {
            // The adapter gets the selection map, so that checkbox states follow the clicks.
            adapter = new PromotionAdapter2(context, items, selection);
        }

        if (listView != null) {
            if (adapter != null) listView.setAdapter(adapter);
            // The click listener is attached even when no adapter could be built.
            listView.setOnItemClickListener(itemClickListener);
        }
    }
}
