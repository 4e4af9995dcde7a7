/*
 * An invisible (alpha 0) clickable area of 136 × 96 dp that calls the step listener with null when
 * tapped. It stores a LinkCell for callers, but the click does not use it.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.widget.RelativeLayout;

public class HotspotButton extends RelativeLayout implements View.OnClickListener {

    public LinkCell currentObject;

    public StepNodeView.OnStepSelectedListener listener;

    public HotspotButton(Context context, StepNodeView.OnStepSelectedListener listener) {
        super(context);
        this.listener = listener;
        setLayoutParams(new LayoutParams(ViewUtils2.dpToPx(136), ViewUtils2.dpToPx(96)));
        setOnClickListener(this);
        setAlpha(0);
    }

    public LinkCell getCurrentObject() {
        return currentObject;
    }

    public void setCurrentObject(LinkCell currentObject) {
        this.currentObject = currentObject;
    }

    @Override
    public void onClick(View view) {
        // A click with no listener does nothing.
        if(listener != null) {
            listener.onStepSelected(null);
        }
    }
}
