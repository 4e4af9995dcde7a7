/*
 * A fragment that covers the screen with a shadow-coloured, clickable layer holding a centred,
 * indeterminate large spinner. The layer is built once in onCreate and returned from every
 * onCreateView.
 */
package abbi.io.abbisdk;

import android.app.Fragment;
import android.content.Context;
import android.graphics.Point;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

public class LoadingFragment extends Fragment {

    public RelativeLayout loadingLayout;
    public Context context;

    /**
     * The window-sized params are replaced by MATCH_PARENT a few lines later, so only the second
     * set applies.
     */
    public final void setupLoadingView(){
        Point point = ViewUtils2.getWindowSize();
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(point.x, point.y);
        loadingLayout = new RelativeLayout(getActivity());

        loadingLayout.setLayoutParams(params);
        loadingLayout.setBackgroundColor(Theme.SHADOW_COLOR);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        loadingLayout.setLayoutParams(layoutParams);

        // Relies on the context field, which onCreate sets to the activity just before this call.
        ProgressBar spinner = new ProgressBar(context, null, android.R.attr.progressBarStyleLarge);
        spinner.setIndeterminate(true);
        spinner.setVisibility(View.VISIBLE);

        RelativeLayout.LayoutParams spinnerParams = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        spinnerParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        loadingLayout.addView(spinner, spinnerParams);
        // Being clickable, the layer consumes taps so they do not reach the views beneath it.
        loadingLayout.setClickable(true);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.context = getActivity();
        setupLoadingView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns the same layout built in onCreate, so onCreate must have run first.
        return loadingLayout;
    }
}
