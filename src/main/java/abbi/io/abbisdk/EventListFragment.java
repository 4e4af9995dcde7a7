/*
 * A fragment that shows a list of screen goals, or an empty-state message when there are none. Its
 * views are created lazily: the first refreshList builds the empty view and the list view into
 * rootLayout, and later calls only switch their visibility based on items. Query text changes are
 * passed to the adapter's filter. Broadcast events come from EventBroadcaster's background
 * executor, so they are posted to the main looper before refreshList touches views.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import java.util.HashMap;
import java.util.List;

public class EventListFragment extends Fragment implements EventBroadcaster.EventListener, SearchView.OnQueryTextListener,
        android.widget.SearchView.OnQueryTextListener {
    /**
     * Set from getActivity in onCreate; the view builders use it, so they need onCreate to have
     * run first.
     */
    public Context context;
    public LinearLayout rootLayout;

    public List<? extends ScreenGoal> items;
    public PromotionAdapter adapter;
    public PromotionListFragment3.PromotionSelectionListener listener;

    public HashMap<Long, Boolean> selection = new HashMap<>();
    public TextView emptyView;
    public ListView listView;


    /**
     * rootLayout must exist before the first refreshList; otherwise the empty and list views are
     * created but never attached.
     */
    public void buildRootLayout() {
        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(params);
    }

    /**
     * The empty view is added above the list view, and refreshList shows only one of them at a
     * time.
     */
    public void buildEmptyView() {
        emptyView = new TextView(context);
        emptyView.setText("\nNothing here yet");
        emptyView.setTextSize(20);
        emptyView.setGravity(Gravity.CENTER);
        // Color.parseColor throws IllegalArgumentException unless these Theme values are valid
        // color strings.
        emptyView.setTextColor(Color.parseColor(Theme.TEXT_GRAY));
        listView = new ListView(context);
        listView.setDivider(new ColorDrawable(Color.parseColor(Theme.DIVIDER_GRAY)));
        listView.setDividerHeight(2);
        if (rootLayout != null) {
            rootLayout.addView(emptyView);
            rootLayout.addView(listView);
        }
    }

    public void refreshList() {
        // The empty view and the list view are built once and reused by later refreshes.
        if (listView == null) {
            buildEmptyView();
        }
        // Null and empty items both show the empty view. The adapter is notified only when there
        // are items.
        if (items != null && !items.isEmpty()) {
            if (listView != null) {
                listView.setVisibility(View.VISIBLE);
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        } else {
            if (listView != null) {
                listView.setVisibility(View.GONE);
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getActivity();
        Bundle b = getArguments();
        if (b != null) {
            b.getInt("state");
        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning true marks the submit as handled. Filtering already follows each text change.
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        if (adapter != null) {
            // Null and empty query text both reset the filter with an empty string.
            if (TextUtils.isEmpty(newText)) {
                adapter.filterPromotions("");
            } else {
                adapter.filterPromotions(newText);
            }
        }
        return true;
    }


    @Override
    public void onBroadcastEvent(String topic, Bundle attributes) {
        // Only this topic triggers a refresh; other topics are ignored.
        switch (topic) {
            case "walkme.sdk.START_POWER_USER_MODE": {
                final Handler uiHandler = new Handler(Looper.getMainLooper());
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        refreshList();
                    }
                });
                break;
            }
        }
    }
}
