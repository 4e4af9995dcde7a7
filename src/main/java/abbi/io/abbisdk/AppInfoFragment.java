/*
 * Shows a read-only list of app, device, session and log settings inside a host activity, and
 * reacts to taps passed back from its list adapter. onAttach and then onCreate set hostContext.
 * onCreate then builds the root layout, fills infoRows, creates the ListView inside that layout
 * and binds a PowerModeAdapter2 to it, and onCreateView hands the prebuilt layout to the
 * framework. The adapter calls back into onSync, onTrackLogs, onSendLogs and onHeaderClick. The
 * two log callbacks flip the shared debug_from_pm flag, and that flag decides which logs row
 * buildInfoRows shows on the next build.
 */
package abbi.io.abbisdk;

import abbi.io.abbisdk.powermode.ui.testcampaigns.WMPromotionsActivity;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

public class AppInfoFragment extends Fragment implements PowerModeAdapter2.PowerModeListener {
    /**
     * Label/value pairs in display order, read by the adapter; the shown code only appends to this
     * list.
     */
    public ArrayList<Pair<String, String>> infoRows = new ArrayList<>();
    /**
     * Set in onAttach and replaced with the activity in onCreate; every view here is built from
     * it.
     */
    public Context hostContext;
    public LinearLayout rootLayout;
    public ListView infoList;

    @Override
    public void onSync() {
        EventBroadcaster.getInstance().dispatch("walkme.sdk.KEY_SYNC_APP", null);
        // Closing the activity is skipped when the fragment is detached and getActivity returns
        // null.
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onTrackLogs() {
        // Setting debug_from_pm to true makes buildInfoRows pick the send-logs text instead of the
        // start-tracking text on the next build; onSendLogs sets it back to false.
        AbbiPreferenceStore.getInstance().setSharedValue("WalkMeUser", "debug_from_pm", true);
        WalkMeLog.flush();
        ABBI.setFlag(1739);
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onHeaderClick() {
        try {
            // The null checks cover a detached fragment, and any exception from the transaction is
            // caught and logged. addToBackStack(null) lets Back pop the attributes screen and
            // return to this list.
            if(getActivity() != null && getActivity().getSupportFragmentManager() != null)
            getActivity().getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out,
                            android.R.animator.fade_in, android.R.animator.fade_out)
                    .replace(R.id.abbi_walk_power_mode_main_activity_layout, new AttributesFragment(), "")
                    .addToBackStack(null)
                    .commit();
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    @Override
    public void onSendLogs() {
        AbbiPreferenceStore.getInstance().setSharedValue("WalkMeUser", "debug_from_pm", false);
        EventBroadcaster.getInstance().dispatch("walkme.sdk.KEY_SEND_LOGS", null);
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    /**
     * Must run before buildInfoRows, because createListView adds the list to rootLayout only when
     * rootLayout exists. The layout fills its parent in both directions.
     */
    public final void createRootLayout() {
        rootLayout = new LinearLayout(hostContext);
        rootLayout.setOrientation(LinearLayout.VERTICAL);
        rootLayout.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        rootLayout.setLayoutParams(params);

    }

    /**
     * Appends the rows in on-screen order and creates the ListView as its last step. Any exception
     * stops the remaining rows and skips createListView, so infoList stays null and setupList
     * attaches nothing.
     */
    public final void buildInfoRows() {
        try {
            SessionData session = SessionData.getInstance();

            infoRows.add(new Pair<>("App name", session.getAppName()));

            infoRows.add(new Pair<>("App version", session.getAppVersion()));

            infoRows.add(new Pair<>("SDK version", session.getSdkVersion()));

            // Optional rows: logs and hybrid type appear only when their checks are true, and the
            // environment row appears for any value other than "PRODUCTION".
            if (WalkMeLog.isEnabled()) {
                infoRows.add(new Pair<>("Logs Enabled", "True"));
            }
            if (SdkListeners.isDebugMode()) {
                infoRows.add(new Pair<>("App Type Hybrid", "True"));
            }
            if (!ServerClient.getEnvironment().equals("PRODUCTION")) {
                infoRows.add(new Pair<>("Environment", ServerClient.getEnvironment()));
            }

            infoRows.add(new Pair<>("OS version", "Android " + session.getOsVersion()));

            infoRows.add(new Pair<>("Device type", session.getDeviceModel()));

            String network = session.getNetworkType();
            // A network type of "3G" is shown as "Cellular"; every other value is shown as
            // returned.
            if (network.equals("3G")) {
                network = "Cellular";
            }

            infoRows.add(new Pair<>("Network", network));

            infoRows.add(new Pair<>("Timezone", session.getTimezone()));

            // The App User ID row is skipped when the id is null or empty.
            if (!TextUtils.isEmpty(session.getAppUserId())) {
                infoRows.add(new Pair<>("App User ID", session.getAppUserId()));
            }

            infoRows.add(new Pair<>("Guidebook ID", session.getUserId()));

            infoRows.add(new Pair<>("Session ID", session.getSessionId()));

            infoRows.add(new Pair<>("Locale", session.getLocale()));

            infoRows.add(new Pair<>("Content Language", session.getLanguage()));

            infoRows.add(new Pair<>("App key", SdkListeners.getAppId()));

            infoRows.add(new Pair<>("Number of sessions", session.getSessionCount()));

            infoRows.add(new Pair<>("User Attributes", ""));

            infoRows.add(new Pair<>("separator", ""));

            // The stored value is cast to Boolean. A missing key gives null, which counts as false
            // and selects the start-tracking text.
            final Boolean debugFromPowerModeEnabled =
                    (Boolean)AbbiPreferenceStore.getInstance().getSharedValue("WalkMeUser", "debug_from_pm");

            if(debugFromPowerModeEnabled != null && debugFromPowerModeEnabled) {
                infoRows.add(new Pair<>("Guidebook Logs", "Send tracked logs to Guidebook Support"));
            }else {
                infoRows.add(new Pair<>("Guidebook Logs", "Start Tracking SDK Logs"));
            }

            infoRows.add(new Pair<>("Sync app", "Sync app version assets"));

            createListView();
        } catch (Exception e) {
            WalkMeLog.error(e.getLocalizedMessage());
        }
    }

    public final void setupList() {
        // Registers this fragment as the adapter's PowerModeListener. The adapter is created even
        // when infoList is null but is attached only when the list exists; dividers are 2 pixels
        // high.
        final PowerModeAdapter2 adapter = new PowerModeAdapter2(hostContext, infoRows, this);
        if (infoList != null) {
            infoList.setAdapter(adapter);
            infoList.setDivider(new ColorDrawable(Color.parseColor(Theme.DIVIDER_GRAY)));
            infoList.setDividerHeight(2);
        }
    }

    public final void createListView() {
        infoList = new ListView(hostContext);
        if (rootLayout != null) {
            rootLayout.addView(infoList);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.hostContext = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // hostContext is replaced by the activity here because the layout and list built next
            // use it as their context. The three steps must run in this order: layout, then rows
            // plus list, then adapter.
            hostContext = getActivity();
            createRootLayout();
            buildInfoRows();
            setupList();

            if (getActivity() instanceof WMPromotionsActivity)
                ((WMPromotionsActivity) getActivity()).setToolbarTitle("App Info");
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the layout built in onCreate. If building failed and rootLayout is null, an
        // empty View is returned instead of null.
        return rootLayout != null ? rootLayout : new View(getContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Re-applies the toolbar title each time the fragment resumes, for example when the
            // back stack pops back to it.
            if (getActivity() instanceof WMPromotionsActivity)
                ((WMPromotionsActivity) getActivity()).setToolbarTitle("App Info");
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }
}
