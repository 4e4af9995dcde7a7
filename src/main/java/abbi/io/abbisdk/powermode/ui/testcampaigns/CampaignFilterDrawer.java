/*
 * Builds a right-side filter drawer around a supplied content layout, listing campaign types,
 * publish states and custom labels, each with counts read from PromotionStore. The constructor
 * fills filterItems first and only then hands that list to a FilterAdapter, so the rows exist when
 * the ListView is bound. Tapping a row toggles its label name in selectedLabels, and the first row
 * clears every selection. The registered listener receives the selection only when the drawer
 * closes.
 */
package abbi.io.abbisdk.powermode.ui.testcampaigns;

import abbi.io.abbisdk.CapturedItem;
import abbi.io.abbisdk.FilterAdapter;
import abbi.io.abbisdk.PromotionStore;
import abbi.io.abbisdk.R;
import abbi.io.abbisdk.WalkMeLog;
import abbi.io.abbisdk.model.WMPromotionObject;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.util.Pair;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;

public class CampaignFilterDrawer {
    public Context context;
    /**
     * Each pair holds a type key or hex colour first and the visible row text second; the click
     * handler indexes this list directly with the ListView position.
     */
    public ArrayList<Pair<String, String>> filterItems = new ArrayList<>();
    public DrawerLayout drawerLayout;
    public FilterAdapter adapter;
    public ListView listView;
    public OnFilterChangeListener listener;
    /**
     * Holds the names, without their count suffix, of the rows currently checked; the same list
     * instance goes to the adapter and to the listener.
     */
    public ArrayList<String> selectedLabels;
    public interface OnFilterChangeListener {
        void onFilterChanged(ArrayList<String> filters);
    }
    public CampaignFilterDrawer(Context context, LinearLayout mainLayout) {
        this.context = context;
        selectedLabels = new ArrayList<>();
        drawerLayout = new DrawerLayout(this.context);

        final DrawerLayout.LayoutParams params = new DrawerLayout.LayoutParams(DrawerLayout.LayoutParams.MATCH_PARENT
                , DrawerLayout.LayoutParams.MATCH_PARENT);
        // Right gravity makes the container added below a drawer that slides in from the right,
        // while the content layout, added without gravity, fills the rest.
        params.gravity = Gravity.RIGHT;
        listView = new ListView(this.context);
        listView.setBackgroundColor(Color.WHITE);
        final LinearLayout list = new LinearLayout(this.context);
        list.setClickable(true);
        list.setLayoutParams(params);
        list.addView(listView, params);
        list.setOrientation(LinearLayout.VERTICAL);
        drawerLayout.addView(mainLayout, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT
                , ViewGroup.LayoutParams.MATCH_PARENT));

        drawerLayout.addView(list, params);
        // drawerListener is a field initializer, so it is already assigned when the constructor
        // body runs.
        drawerLayout.addDrawerListener(drawerListener);
        // buildFilters must run before setupListView, because the adapter is created over
        // filterItems.
        buildFilters();
        setupListView();
    }
    public AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            try {
                // the first row is the "Clear filters" button
                if (i == 0) {
                    selectedLabels.clear();
                    // getChildCount covers only the row views currently laid out, so off-screen
                    // rows are not unchecked here.
                    for (int x = 0; x < listView.getChildCount(); x++) {
                        if (listView.getChildAt(x).findViewById(R.id.abbi_walk_power_mode_check_box_view) != null) {
                            CheckBox cb = (CheckBox) listView.getChildAt(x).findViewById(R.id.abbi_walk_power_mode_check_box_view);
                            cb.setChecked(false);
                        }
                    }
                    adapter.updateButtonColor();
                    return;
                }
                if (view.findViewById(R.id.abbi_walk_power_mode_check_box_view) != null) {
                    boolean isChecked;

                    final String colorLabels = filterItems.get(i).second;
                    // Strips the trailing count: for "Survey (3)" indexOf("(") is 7, so
                    // substring(0, 6) gives "Survey". A name containing "(" is cut at its first
                    // one, and text with no "(" throws, which the catch below logs.
                    final String labelsName = colorLabels.substring(0, colorLabels.indexOf("(") - 1);
                    // Toggling is by name, so two label rows with the same name share one
                    // selection entry.
                    if (selectedLabels.contains(labelsName)) {
                        selectedLabels.remove(labelsName);
                        isChecked = false;
                    } else {
                        selectedLabels.add(labelsName);
                        isChecked = true;
                    }

                    final CheckBox checkBox = (CheckBox) view.findViewById(R.id.abbi_walk_power_mode_check_box_view);
                    checkBox.setChecked(isChecked);
                    adapter.updateButtonColor();
                }
            }
            catch (Exception e) {
                WalkMeLog.error("failed to handle with itemClicked " + e.getMessage());
            }
        }
    };

    public DrawerLayout.DrawerListener drawerListener = new DrawerLayout.DrawerListener() {
        @Override
        public void onDrawerSlide(View view, float v) {

        }

        @Override
        public void onDrawerOpened(View view) {

        }

        @Override
        public void onDrawerClosed(View view) {
            // Filters apply on close rather than on each tap, and the same list instance is passed
            // every time.
            if (listener != null) {
                listener.onFilterChanged(selectedLabels);
            }
        }

        @Override
        public void onDrawerStateChanged(int i) {

        }
    };
    public void setListener(OnFilterChangeListener listener) {
        this.listener = listener;
    }
    /**
     * Returns seven counters: 0 walk-thru, 1 promotion, 2 launcher, 3 survey and native survey
     * together, 4 SWT, 5 active, 6 inactive. Null entries are skipped, and an entry with a null or
     * unlisted class still counts toward 5 or 6. For one active WALKTHROUGH and one inactive
     * SURVEY the result is {1,0,0,1,0,1,1}.
     */
    public final int[] countCampaigns() {
        final ArrayList<WMPromotionObject> campaigns = PromotionStore.getInstance().getPromotions();
        if (campaigns == null) {
            return new int[]{0, 0, 0, 0, 0, 0, 0};
        }
        final int[] result = new int[7];
        for (WMPromotionObject wmPromotionObject: campaigns) {
            if (wmPromotionObject != null ) {
                if (wmPromotionObject.isActive()) {
                    result[5]++;
                }

                else {
                    result[6]++;
                }
                if (wmPromotionObject.getCls() != null) {
                    switch (wmPromotionObject.getCls()) {
                        case WALKTHROUGH:
                            result[0]++;
                            break;
                        case PROMOTION:
                            result[1]++;
                            break;
                        case LAUNCHER:
                            result[2]++;
                            break;
                        case SURVEY:
                        case NATIVE_SURVEY:
                            result[3]++;
                            break;
                        case SWT:
                            result[4]++;
                            break;
                    }
                    }

            }
        }
        return result;
    }
    /**
     * Returns one count per captured item, in the same order, of campaigns whose label ids contain
     * that item's id parsed as a long. With no campaigns every count is zero. A non-numeric id
     * makes parseLong throw to the caller.
     */
    public final int[] countLabels(final ArrayList<CapturedItem> labels) {
        final int[] result = new int[labels.size()];
        final ArrayList<WMPromotionObject> campaigns = PromotionStore.getInstance().getPromotions();
        if (campaigns == null) {
            return result;
        }
        for (WMPromotionObject wmPromotionObject : campaigns
        ) {
            for (int i = 0; i < labels.size(); i++) {
                if (wmPromotionObject.getLabels() != null) {
                    if (wmPromotionObject.getLabels().contains(Long.parseLong(labels.get(i).getId()))) {
                        result[i]++;
                    }
                }
            }
        }
        return result;
    }
    public DrawerLayout getDrawerLayout() {
        return drawerLayout;
    }
    /**
     * Appends rows in display order, with the clear button at position 0, so calling it again
     * would duplicate them. If anything throws, the rows added so far stay, the rest are skipped,
     * and the error is logged.
     */
    public final void buildFilters() {
        try {
            filterItems.add(new Pair("Button", "Clear filters"));
            filterItems.add(new Pair("Title", "Campaign Types"));
            final int[] campaignsCount = countCampaigns();
            filterItems.add(new Pair("WalkThru", "Walk-Thru (" + campaignsCount[0] + ")"));
            filterItems.add(new Pair("ShoutOut", "ShoutOut (" + campaignsCount[1] + ")"));
            filterItems.add(new Pair("Launcher", "Launcher (" + campaignsCount[2] + ")"));
            filterItems.add(new Pair("Survey", "Survey (" + campaignsCount[3] + ")"));
            // The Smart Walk-Thru row appears only when at least one such campaign exists.
            if (campaignsCount[4] > 0)
                filterItems.add(new Pair("SWT", "Smart Walk-Thru (" + campaignsCount[4] + ")"));
            filterItems.add(new Pair("Title", "Campaign Status"));
            filterItems.add(new Pair("#FF00EB97", "Published (" + campaignsCount[5] + ")"));
            filterItems.add(new Pair("#FFFF6060", "Not Published (" + campaignsCount[6] + ")"));
            final ArrayList<CapturedItem> capturedItems = PromotionStore.getInstance().getSteps();
            // The Custom Labels section is added only when at least one captured item exists.
            if(capturedItems.isEmpty()) {
                return;
            }
            final int[] result = countLabels(capturedItems);
            filterItems.add(new Pair("Title", "Custom Labels"));
            for (int i = 0; i < capturedItems.size(); i++) {
                // Row text ends with " (count)", the format the click handler strips to recover
                // the label name.
                filterItems.add(new Pair(capturedItems.get(i).getColor(), capturedItems.get(i).getName() + " (" + result[i] + ")"));
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getLocalizedMessage());
        }
    }

    /**
     * The adapter and the ListView get the same click listener, so both routes reach one handler.
     */
    public final void setupListView() {
        adapter = new FilterAdapter(context, filterItems, selectedLabels);
        adapter.setItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
        listView.setDivider(new ColorDrawable(Color.WHITE));
        listView.setDividerHeight(2);

        listView.setOnItemClickListener(itemClickListener);
    }
}
