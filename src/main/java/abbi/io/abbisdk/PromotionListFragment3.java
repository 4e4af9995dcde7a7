/*
 * Fragment that lists campaigns from the promotion store and lets the user pick them. onCreate
 * builds the views in a fixed order: the container first, then the empty and list views, and then
 * the adapter. Clicks toggle entries in selectedIds, which the adapter also receives, and report
 * changes to the host activity and the count listener. Search text and id filters are forwarded to
 * the adapter, and a power-user-mode broadcast refreshes the visible state.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.model.WMPromotionObject;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PromotionListFragment3 extends Fragment
    implements EventBroadcaster.EventListener, SearchView.OnQueryTextListener,
    android.widget.SearchView.OnQueryTextListener {

  public PromotionSelectionListener listener;
  public PromotionAdapter4 adapter;
  public LinearLayout container;
  public ListView listView;
  public TextView emptyView;
  /**
   * Holds only true values: a click removes a selected key instead of storing false. Its size is
   * therefore the selected count.
   */
  public HashMap<String, Boolean> selectedIds;
  /**
   * Read from the "state" argument and 0 when no arguments are given. State 1 reports each clicked
   * id at once, while state 2 toggles the row's checkbox.
   */
  public int listState;
  public ArrayList<WMPromotionObject> promotions;
  public Context context;
  public MainPagerAdapter.OnCountChangedListener countListener;

  public void setCountListener(MainPagerAdapter.OnCountChangedListener listener) {
    countListener = listener;
  }

  public interface PromotionSelectionListener extends Serializable {

    void onPromotionClicked(ElementHolder holder);

    void onPromotionDetailSelected(ScreenGoal e);

    void onPromotionIdsSelected(String[] selected);
  }


  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    context = activity;
    try {
      // The host activity must implement PromotionSelectionListener. Otherwise attaching fails
      // with ClassCastException.
      listener = (PromotionSelectionListener) activity;
    } catch (ClassCastException e) {
      throw new ClassCastException(activity.toString()
          + " must implement OnHeadlineSelectedListener");
    }
  }

  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    this.context = context;

    try {
      listener = (PromotionSelectionListener) context;
    } catch (ClassCastException e) {
      throw new ClassCastException(context.toString()
          + " must implement OnHeadlineSelectedListener");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    context = getActivity();
    selectedIds = new HashMap<>();
    if (PromotionStore.getInstance().getPromotions() != null) {
      // Copies the store's list, so later store changes do not reach this fragment.
      promotions =
          new ArrayList<>(PromotionStore.getInstance().getPromotions());
    }
    if (getArguments() != null) {
      listState = getArguments().getInt("state");
    }

    // The order matters: createEmptyView adds views only when the container exists, and
    // setupListView needs listView to attach the adapter.
    createContainer();
    showPromotions();
    setupListView();
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
                           Bundle savedInstanceState) {
    if (this.container == null) {
      // A placeholder view is returned if the container was never built.
      return new View(getContext());
    }

    return this.container;
  }


  @Override
  public void onBroadcastEvent(final String action, Bundle params) {
    switch (action) {

      case "walkme.sdk.START_POWER_USER_MODE":
        // The refresh is posted to the main looper so that visibility changes run on the UI
        // thread. Failures are logged, not rethrown.
        new Handler(Looper.getMainLooper()).post(
            new Runnable() {
              @Override
              public void run() {
                try {
                  showPromotions();
                } catch (Exception e) {
                  WalkMeLog.error(
                      "failed to setListContainerLayoutInFragment " + e.getMessage());
                }
              }
            }
        );

        break;

      default:
        // no-op
        break;
    }
  }

  public void setAdapterItems(ArrayList<String> ids) {

    if (adapter != null) {
      // Does nothing until setupListView has created an adapter, which happens only when
      // promotions were loaded.
      adapter.applyFilters(ids);
    }
  }

  public String[] getSelectedPromotionIds() {

    ArrayList<String> lst = new ArrayList<>();
    // Collects the keys whose value is true. With no selection the result is an empty array, not
    // null.
    for (Map.Entry<String, Boolean> e : selectedIds.entrySet()) {
      if (e.getValue()) {
        lst.add(e.getKey());
      }
    }

    String array[] = new String[lst.size()];

    for (int i = 0; i < array.length; i++) {
      array[i] = lst.get(i);
    }

    return array;
  }


  public final void createEmptyView() {
    // The empty view is added before the list view, so it appears above it in the vertical
    // container.
    emptyView = new TextView(context);
    emptyView.setText("\nNo Campaigns");
    emptyView.setTextSize(20);
    emptyView.setGravity(Gravity.CENTER);
    emptyView.setTextColor(Color.parseColor(Theme.TEXT_GRAY));
    listView = new ListView(context);
    if (container != null) {
      container.addView(emptyView);
      container.addView(listView);
    }

  }


  public final void createContainer() {
    container = new LinearLayout(context);
    container.setOrientation(LinearLayout.VERTICAL);
    container.setBackgroundColor(Color.WHITE);
    RelativeLayout.LayoutParams lps =
        new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
            RelativeLayout.LayoutParams.MATCH_PARENT);
    container.setLayoutParams(lps);
  }


  @Override
  public boolean onQueryTextSubmit(String query) {
    return true;
  }

  @Override
  public boolean onQueryTextChange(String newText) {

    if (adapter == null) {
      return true;
    }

    // Null or empty text is sent as "", so the adapter never receives null.
    if (TextUtils.isEmpty(newText)) {
      adapter.filterByText("");
    } else {
      adapter.filterByText(newText);
    }
    return true;
  }

  public final void showPromotions() {

    // The first call adds the empty view and list view to the container; later calls reuse them,
    // so the adapter set up on the list view stays in place.
    if (listView == null) {
      createEmptyView();
    }

    // A null or empty list shows the "No Campaigns" text and hides the list.
    if (promotions == null || promotions.isEmpty()) {
      if (listView != null) {
        listView.setVisibility(View.GONE);
      }
      if (emptyView != null) {
        emptyView.setVisibility(View.VISIBLE);
      }
    } else {
      if (listView != null) {
        listView.setVisibility(View.VISIBLE);
      }
      if (emptyView != null) {
        emptyView.setVisibility(View.GONE);
      }

      if (adapter != null) {
        adapter.notifyDataSetChanged();
      }
    }
  }

  public final void setupListView() {

    if (promotions != null) {
      // The adapter shares selectedIds and listState with this fragment, so it sees selection
      // changes made here.
      adapter = new PromotionAdapter4(getActivity(), promotions, listState,
          selectedIds);

      if (listView != null) {
        listView.setAdapter(adapter);
        listView.setDivider(new ColorDrawable(Color.parseColor(Theme.DIVIDER_GRAY)));
        listView.setDividerHeight(2);
        listView.setOnItemClickListener(onItemClickListener);
        listView.setId(R.id.abbi_walk_power_mode_layout);
      }
    }
  }


  public AdapterView.OnItemClickListener onItemClickListener =
      new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {

          if (promotions == null) {
            return;
          }
          String key = promotions.get(position).getPromotionId();
          boolean checked = true;
          // Toggle trace: an absent key is added, so checked stays true. A key that is present is
          // removed, and checked becomes false.
          if (selectedIds.containsKey(key)) {
            checked = selectedIds.get(key);
            if (checked) {
              selectedIds.remove(key);
            } else {
              selectedIds.put(key, true);
            }
            checked = !checked;
          } else {
            selectedIds.put(key, true);
          }


          if (listState == 1) {
            String[] selected = {promotions.get(position).getPromotionId()};
            listener.onPromotionIdsSelected(selected);
          } else if (listState == 2) {

            // In checkbox mode the row's checkbox mirrors the new checked state.
            CheckBox cb = (CheckBox) view.findViewById(R.id.abbi_walk_power_mode_check_box_view);
            cb.setChecked(checked);
          }

          if (countListener != null) {
            // Reports the number of selected ids after the toggle.
            countListener.onCountChanged(selectedIds.size());
          }
        }
      };
}
