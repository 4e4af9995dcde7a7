/*
 * Shows the session's user attributes as a list screen. onCreate builds a white vertical layout,
 * collects name/value pairs from the promotions' public and session attribute maps, adds a list
 * view and binds an adapter to it. onCreateView only hands back the layout built earlier. Failures
 * are logged instead of thrown, so a partly built screen can still appear.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.Map;

public class AttributesFragment extends Fragment {

    public Context context;
    public LinearLayout rootLayout;
    public ArrayList<Pair<String, String>> attributes = new ArrayList<>();
    public ListView listView;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Replaces the context stored in onAttach with the activity. The order of the next
            // calls matters: createListView adds to rootLayout, and bindAdapter needs the listView
            // made during loadAttributes.
            context = getActivity();
            createRootLayout();
            loadAttributes();
            bindAdapter();
            // Only a WMPromotionsActivity host gets the toolbar title. Other hosts still get the
            // list.
            if (this.context instanceof WMPromotionsActivity) {
                ((WMPromotionsActivity) this.context).setToolbarTitle("User Attributes");
            }
        }catch (Exception e){
            WalkMeLog.error(e.getMessage());
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // rootLayout stays null when onCreate failed before building it, so an empty placeholder
        // view is returned.
        if(rootLayout == null){
            return new View(getContext());
        }
        return rootLayout;
    }

    public final void createRootLayout() {
        rootLayout = new LinearLayout(context);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams rootLayoutParams = new RelativeLayout.LayoutParams
                (RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(rootLayoutParams);
    }

    public final void loadAttributes() {

        try {
            // If either map lookup throws, no rows are added and no list view is created, so
            // bindAdapter later finds listView null and binds nothing.
            Map<String, Object> publicAttributes = SessionData.getInstance().getPromotions().getAttributes();
            Map<String, Object> privateAttributes = SessionData.getInstance().getPromotions().getSessionAttributes();

            // "Public" and "Private" rows act as section headers with empty values
            attributes.add(new Pair<String, String>("Public", ""));
            // Rows follow the map's key order. String.valueOf turns a null value into the text
            // "null".
            for (String key : publicAttributes.keySet()) {
                Pair<String, String> attributePair = new Pair<String, String>(key, String.valueOf(publicAttributes.get(key)));
                attributes.add(attributePair);
            }

            attributes.add(new Pair<String, String>("Private", ""));
            for (String key : privateAttributes.keySet()) {
                Pair<String, String> attributePair = new Pair<>(key, String.valueOf(privateAttributes.get(key)));
                attributes.add(attributePair);
            }
            // The list view is created only after both sections load without error.
            createListView();
        } catch (Exception e) {
            WalkMeLog.error(e.getLocalizedMessage());
        }
    }

    public final void bindAdapter() {
        PowerModeListAdapter listAdapter = new PowerModeListAdapter(this.context, attributes);
        // A null listView means loading failed, so the adapter is built but never attached.
        if (listView != null) {
            listView.setAdapter(listAdapter);
            listView.setDivider(new ColorDrawable(Color.parseColor(Theme.DIVIDER_GRAY)));
            listView.setDividerHeight(2);
        }
    }


    public final void createListView() {
        listView = new ListView(context);
        // Without a root layout the list view is created but never shown.
        if (rootLayout != null) {
            rootLayout.addView(listView);
        }
    }
}
