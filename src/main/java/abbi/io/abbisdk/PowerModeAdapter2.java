/*
 * Backs a list of (title, value) string pairs for a settings-style screen. getView picks a row
 * layout from the pair's first element: "User Attributes" gives a clickable header, "separator"
 * gives a grey spacer, and anything else gives a title/value row. Two of those rows, "Guidebook
 * Logs" and "Sync app", also get a right-aligned button. Header and button clicks go to the
 * PowerModeListener, and each handler skips the call when the listener is null. Every getView call
 * builds a new view tree from the builder methods and does not use convertView.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.view.ViewCompat;

import java.util.ArrayList;

public class PowerModeAdapter2 extends BaseAdapter {

    /**
     * Callbacks fired from row clicks. Which one fires depends on the row's title and, for the
     * logs row, on its value text.
     */
    public interface PowerModeListener{
        void onSync();
        void onTrackLogs();
        void onHeaderClick();
        void onSendLogs();
    }


    public Context context;

    /**
     * Each pair is (title, value). getView switches on the title, so a pair with a null first
     * element makes that switch throw a NullPointerException.
     */
    public ArrayList<Pair<String,String>> rows;

    /**
     * May be null. Every click handler checks it before calling.
     */
    public PowerModeListener listener;

    public PowerModeAdapter2(Context context, ArrayList<Pair<String,String>> rows, PowerModeListener listener){
        this.context = context;
        this.rows = rows;
        this.listener = listener;
    }
    /**
     * Builds the header row with fixed text. The RelativeLayout row owns the click listener, while
     * the text view is made non-focusable and non-clickable so it does not take the touch itself.
     */
    public final RelativeLayout buildHeader(){
        int padding = ViewUtils2.dpToPx(15);
        RelativeLayout headerRow = new RelativeLayout(context);
        headerRow.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        TextView headerView = new TextView(context);
        headerView.setText("User Attributes");
        headerView.setTextColor(Color.BLACK);
        headerView.setTextSize(16F);
        headerView.setId(R.id.abbi_walk_power_mode_list_header_view);
        headerView.setPadding(padding,padding,padding,padding);
        headerView.setFocusable(false);
        headerView.setFocusableInTouchMode(false);
        headerView.setClickable(false);
        headerRow.addView(headerView);
        headerRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Exceptions thrown by the listener are caught and logged, so they do not escape
                // from the click dispatch.
                try {
                    if (listener != null) {
                        listener.onHeaderClick();
                    }
                }catch (Exception e){
                    WalkMeLog.error(e.getMessage());
                }
            }
        });
        return headerRow;
    }

    /**
     * Builds a title/value row with placeholder text. The two text views get ids so getView can
     * find them and overwrite their text. They sit in a vertical LinearLayout inside a
     * RelativeLayout wrapper, which lets getView later add a button aligned to the wrapper's right
     * edge.
     */
    public final RelativeLayout buildInfoRow(){
        int paddingSmall = ViewUtils2.dpToPx(5);
        int paddingLarge = ViewUtils2.dpToPx(8);
        RelativeLayout wrapper = new RelativeLayout(context);
        wrapper.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        wrapper.setPadding(paddingLarge,paddingSmall,paddingLarge,paddingSmall);

        LinearLayout container = new LinearLayout(context);
        ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        container.setOrientation(LinearLayout.VERTICAL);
        container.setPadding(paddingSmall,paddingSmall,paddingSmall,paddingSmall);
        container.setLayoutParams(params);


        TextView row_title = new TextView(context);
        row_title.setFocusable(false);
        row_title.setFocusableInTouchMode(false);
        row_title.setClickable(false);
        row_title.setId(R.id.abbi_walk_power_mode_promotion_title_row_list);
        row_title.setText("App Info title");
        // Any Throwable from forcing left-to-right direction is only logged, so the row is still
        // built.
        try {
            ViewCompat.setLayoutDirection(row_title, ViewCompat.LAYOUT_DIRECTION_LTR);
        }catch (Throwable e){
            WalkMeLog.error(e.getMessage());
        }
        row_title.setTextColor(Color.parseColor(Theme.TEXT_DARK_ALT));
        row_title.setTextSize(20F);
        LinearLayout.LayoutParams row_title_params =  new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        row_title.setLayoutParams(row_title_params);
        row_title.setTextAppearance(context, android.R.style.TextAppearance_Widget_TextView);
        container.addView(row_title);

        TextView row_type = new TextView(context);
        row_type.setId(R.id.abbi_walk_power_mode_promotion_type_row_list);
        // The value line gets half the small padding above it, using integer division of the pixel
        // value. For example, 5 dp converted to 13 px gives 6 px.
        row_type.setPadding(0, paddingSmall/2, 0, 0);
        row_type.setText("App Info value");
        row_type.setTextColor(Color.parseColor(Theme.OVERLAY_DARK));
        row_type.setTextSize(12F);
        LinearLayout.LayoutParams row_type_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        row_type.setLayoutParams(row_type_params);
        container.addView(row_type);
        wrapper.addView(container);
        return wrapper;
    }

    /**
     * Builds a spacer row 50 raw pixels tall (not converted from dp) in a light grey. It is
     * neither focusable nor clickable, so it reacts to no taps.
     */
    public final RelativeLayout buildSeparator(){
        RelativeLayout wrapper = new RelativeLayout(context);
        wrapper.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
        View separator_top = new View(context);
        LinearLayout.LayoutParams separator_params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 50);
        separator_top.setLayoutParams(separator_params);
        separator_top.setBackgroundColor(Color.parseColor("#f6f6f6"));
        wrapper.addView(separator_top);
        wrapper.setFocusable(false);
        wrapper.setFocusableInTouchMode(false);
        wrapper.setClickable(false);
        return wrapper;
    }

    @Override
    public int getCount() {
        return rows.size();
    }

    @Override
    public Object getItem(int position) {
        return rows.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Returns 0 for every position, so item ids do not tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Pair<String, String> item = rows.get(position);
        RelativeLayout row_container_rl;
        switch (item.first){
            case "User Attributes":
                row_container_rl = buildHeader();
                break;
            case "separator":
                row_container_rl = buildSeparator();
                break;
            default:
                row_container_rl = buildInfoRow();
                // Finds the text views by the ids that buildInfoRow assigned. The null checks keep
                // a missing view from throwing.
                TextView row_title = row_container_rl.findViewById(R.id.abbi_walk_power_mode_promotion_title_row_list);
                TextView row_value = row_container_rl.findViewById(R.id.abbi_walk_power_mode_promotion_type_row_list);
                if(row_title != null){
                    row_title.setText(item.first);
                }
                if(row_value != null){
                    row_value.setText(item.second);
                }

                switch (item.first){
                    // The logs row chooses its button from its value text. An exact "Start
                    // Tracking SDK Logs" gives a "Track Logs" button that calls onTrackLogs. Any
                    // other value gives "Send Logs", which calls onSendLogs.
                    case "Guidebook Logs":{
                        // Adds the button only if the row does not already contain one with this
                        // id, which prevents duplicates.
                        if(row_container_rl.findViewById(R.id.abbi_walk_power_mode_send_logs_button) == null){
                            Button sendLogsBtn = new Button(context);
                            sendLogsBtn.setId(R.id.abbi_walk_power_mode_send_logs_button);
                            sendLogsBtn.setBackgroundColor(Color.TRANSPARENT);
                            sendLogsBtn.setTextColor(Color.parseColor(Theme.PRIMARY_BLUE));
                            sendLogsBtn.setText("Send Logs");
                            RelativeLayout.LayoutParams wrapParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            // Left-to-right direction on the layout params is applied only when
                            // SDK_INT is 18 or higher.
                            if(Build.VERSION.SDK_INT > 17) {
                                wrapParams.setLayoutDirection(ViewCompat.LAYOUT_DIRECTION_LTR);
                            }
                            // Pins the button to the wrapper's right edge, beside the title/value
                            // text.
                            wrapParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            View.OnClickListener sendLogsListener;
                            if(item.second.equals("Start Tracking SDK Logs")){
                                sendLogsBtn.setText("Track Logs");
                                sendLogsListener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (listener != null) {
                                            listener.onTrackLogs();
                                        }
                                    }
                                };
                            }else{
                                sendLogsBtn.setText("Send Logs");
                                sendLogsListener = new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (listener != null) {
                                            listener.onSendLogs();
                                        }
                                    }
                                };
                            }
                            sendLogsBtn.setOnClickListener(sendLogsListener);
                            row_container_rl.addView(sendLogsBtn, wrapParams);
                        }
                        break;
                    }
                    // The "Sync app" row gets a "Sync" button that calls onSync. It uses the same
                    // id guard and right alignment as the logs button.
                    case "Sync app":{
                        if(row_container_rl.findViewById(R.id.abbi_walk_power_mode_sync_button) == null){
                            Button syncBtn = new Button(context);
                            syncBtn.setId(R.id.abbi_walk_power_mode_sync_button);
                            syncBtn.setBackgroundColor(Color.TRANSPARENT);
                            syncBtn.setTextColor(Color.parseColor(Theme.PRIMARY_BLUE));
                            syncBtn.setText("Sync");
                            RelativeLayout.LayoutParams wrapParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            if(Build.VERSION.SDK_INT > 17) {
                                wrapParams.setLayoutDirection(ViewCompat.LAYOUT_DIRECTION_LTR);
                            }
                            wrapParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                            syncBtn.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    if (listener != null) {
                                        listener.onSync();
                                    }
                                }
                            });
                            row_container_rl.addView(syncBtn, wrapParams);

                        }
                        break;
                    }
                    // For every other info row, removes any send-logs or sync button found by id,
                    // so plain rows show neither button.
                    default:
                        View sendLogsButton = row_container_rl.findViewById(R.id.abbi_walk_power_mode_send_logs_button);
                        if(sendLogsButton != null){
                            ViewGroup parent1 = (ViewGroup)sendLogsButton.getParent();
                            parent1.removeView(sendLogsButton);
                        }
                        View syncButton = row_container_rl.findViewById(R.id.abbi_walk_power_mode_sync_button);
                        if(syncButton != null){
                            ViewGroup parent1 = (ViewGroup)syncButton.getParent();
                            parent1.removeView(syncButton);
                        }
                        break;
                }
        }

        return row_container_rl;
    }
}
