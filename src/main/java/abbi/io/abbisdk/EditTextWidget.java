package abbi.io.abbisdk;

import android.content.Context;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;

import androidx.appcompat.widget.AppCompatEditText;

import java.lang.ref.WeakReference;

/**
 * Text form field that watches its own edits. After every change it reports itself to a listener
 * and copies its text into the linked InputQuestion. Both links are weak, so the field doesn't
 * keep them alive, and a cleared reference is simply skipped. isValid fails only when the field is
 * mandatory and empty.
 */
public class EditTextWidget extends AppCompatEditText implements FormField, TextWatcher {
    public WeakReference<SdkEventListener> listenerRef;
    public WeakReference<InputQuestion> widgetRef;
    public long ctaId;
    public boolean mandatory;

    public EditTextWidget(Context context) {
        super(context);
        // The field registers itself as its own watcher, so setText calls made from code,
        // including setValue, also trigger afterTextChanged and notify both links.
        addTextChangedListener(this);
        mandatory = false;
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (listenerRef != null && listenerRef.get() != null)
            listenerRef.get().onPayload(this);

        if (widgetRef != null && widgetRef.get() != null)
            widgetRef.get().setValue(getValue());
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public long getCtaId() {
        return ctaId;
    }


    @Override
    public String getType() {
        return "text";
    }

    @Override
    public String getValue() {
        return getText().toString();
    }

    @Override
    public boolean isValid() {
        // A field that isn't mandatory is always valid. A mandatory field needs at least one
        // character, and whitespace counts.
        return !mandatory || !TextUtils.isEmpty(getText().toString());
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    public void setCtaId(long ctaId) {
        this.ctaId = ctaId;
    }


    @Override
    public void setListener(SdkEventListener listener) {
        listenerRef = new WeakReference(listener);
    }

    public void setMandatory(boolean mandatory) {
        this.mandatory = mandatory;
    }

    @Override
    public void setValue(Object value) {
        // Null leaves the current text as it is; any other value is shown through toString.
        if (value != null) {
            setText(value.toString());
        }
    }

    @Override
    public void setWidget(InputQuestion widget){
        widgetRef = new WeakReference(widget);
    }
}
