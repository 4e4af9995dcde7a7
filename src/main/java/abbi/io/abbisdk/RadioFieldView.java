/*
 * Radio-button group used as a form field: its value is the checked button's child index, and it
 * is valid once answered or whenever it is not mandatory. It listens to its own check changes,
 * hooked up in the constructor; each change marks it answered, notifies the SdkEventListener and
 * pushes the new index into the InputQuestion widget, both held weakly.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.lang.ref.WeakReference;

public class RadioFieldView extends RadioGroup implements FormField, RadioGroup.OnCheckedChangeListener {
    public WeakReference<InputQuestion> widgetRef;
    public WeakReference<SdkEventListener> listenerRef;
    public long ctaId = 0;
    public boolean mandatory = false;
    /**
     * Never reset to false; it flips on the first check change, including one caused by setValue.
     */
    public boolean answered = false;

    public RadioFieldView(final Context context) {
        super(context);
        setOnCheckedChangeListener(this);
    }

    @Override
    public boolean isValid() {
        return !mandatory || answered;
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    @Override
    public String getType() {
        return "radio";
    }

    @Override
    public Object getValue() {
        if (this.getCheckedRadioButtonId() == View.NO_ID) {
            return -1;
        }
        int index = -1;
        try {
            // indexOfChild gives -1 if the found view is not a direct child.
            index = indexOfChild(findViewById(getCheckedRadioButtonId()));
        } catch (Exception ex) {
            WalkMeLog.error(ex.getMessage());
        }

        return index;
    }

    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        answered = true;
        if (listenerRef != null && listenerRef.get() != null) {
            listenerRef.get().onPayload(this);
        }

        if (widgetRef != null && widgetRef.get() != null) {
            widgetRef.get().setValue(getValue());
        }
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    @Override
    public void setListener(SdkEventListener listener) {
        this.listenerRef = new WeakReference<>(listener);
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    @Override
    public void setValue(Object value) {
        if (value == null) {
            return;
        }

        try {
            int index = Integer.parseInt(value.toString());
            if (index != -1) {
                RadioButton button = (RadioButton) getChildAt(index);
                button.setChecked(true);
            }
        } catch (Exception ex) {
            WalkMeLog.error("failed to setValue " + ex.getMessage());
        }
    }

    @Override
    public void setWidget(InputQuestion widget) {
        widgetRef = new WeakReference<>(widget);
    }
}
