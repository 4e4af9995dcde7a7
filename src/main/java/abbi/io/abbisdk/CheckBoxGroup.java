/*
 * Groups check boxes in a LinearLayout as one form field whose value is the comma-joined checked
 * state of each box, in the order the boxes were added. Every box reports its changes to this
 * group. The group then rebuilds the state array, notifies the weakly held event listener and
 * copies the value into the weakly held InputQuestion. setValue drives the boxes from such a
 * string, and each resulting change flows back through that same path.
 */
package abbi.io.abbisdk;

import android.content.Context;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class CheckBoxGroup extends LinearLayout implements FormField , CompoundButton.OnCheckedChangeListener {

    public long ctaId = 0;
    public boolean mandatory = false;
    public WeakReference<SdkEventListener> listener;
    public List<CheckBox> checkBoxes;
    /**
     * Recomputed on every change; isValid fails only when mandatory is set and this is false.
     */
    public boolean anyChecked = false;
    public WeakReference<InputQuestion> widget;
    /**
     * One boolean per box, in the same order as checkBoxes. It is null until the first box is
     * added, so getValue returns an empty string for an empty group.
     */
    public JSONArray checkedValues;

    public CheckBoxGroup(Context context) {
        super(context);
        checkBoxes = new ArrayList<>();
    }


    @Override
    public boolean isValid() {
        return !(mandatory && !anyChecked);
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    public void addCheckBox(CheckBox cb) {
        checkBoxes.add(cb);
        cb.setOnCheckedChangeListener(this);
        addView(cb);
        if(checkedValues == null) {
            checkedValues = new JSONArray();
        }
        // Records the new box as unchecked until a change event rebuilds the whole array from the
        // boxes' real states.
        checkedValues.put(false);
    }

    @Override
    public long getCtaId() {
        return ctaId;
    }

    @Override
    public String getType() {
        return "checkbox";
    }

    @Override
    public String getValue() {
        // Strips the array brackets, so [true,false] becomes "true,false".
        return checkedValues != null ? checkedValues.toString().replace("[", "").replace("]", "") : "";
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The array is rebuilt from scratch rather than patched with isChecked, so it reflects
        // every box after any single change.
        anyChecked = false;
        checkedValues = new JSONArray();
        for (CheckBox checkBox: checkBoxes) {
            if (checkBox.isChecked()) {
                anyChecked = true;
            }
            checkedValues.put(checkBox.isChecked());
        }
        if (listener != null && listener.get() != null) {
            listener.get().onPayload(this);
        }
        if (widget != null && widget.get() != null) {
            widget.get().setValue((Object) getValue());
        }
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }

    @Override
    public void setListener(SdkEventListener listener) {
        this.listener = new WeakReference<>(listener);
    }


    @Override
    public void setValue(Object value) {
        if (value == null) {
            return;
        }
        try {
            JSONArray checks = null;
            // Accepts the bracketless form that getValue produces by adding the brackets back. For
            // example, "true,false" parses as [true,false], which checks the first box and
            // unchecks the second.
            if (!value.toString().startsWith("[")) {
                value = "[" + value;
            }
            if (!value.toString().endsWith("]")) {
                value = value.toString() + "]";
            }
            checks = new JSONArray(value.toString());
            // Entries map to boxes by position. Extra entries raise an exception that is caught
            // and logged after the earlier boxes were already set. Each real state change calls
            // back into onCheckedChanged.
            for (int i = 0; i < checks.length(); i++) {
                checkBoxes.get(i).setChecked(checks.getBoolean(i));
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    @Override
    public void setWidget(InputQuestion inputQuestion) {
        this.widget = new WeakReference<>(inputQuestion);
    }
}
