/*
 * Links an on-screen View to its ElementInfo2 host. It holds the view only through a
 * WeakReference, so the wrapper does not keep the view alive, and it tracks a caller-set attached
 * flag.
 */
package abbi.io.abbisdk;

import android.view.View;

import java.lang.ref.WeakReference;

public class WeakViewWrapper implements StepResult{
    public boolean attached;
    public WeakReference<View> viewRef;
    public ElementInfo2 host;

    public WeakViewWrapper(View view, ElementInfo2 promotion) {
        this.viewRef = new WeakReference<>(view);
        this.host = promotion;
    }

    public ElementInfo2 getHost() {
        return host;
    }

    public void setAttached(boolean value){
        this.attached = value;
    }

    public View getView() {
        // Returns null once the view has been garbage-collected.
        return viewRef.get();
    }

    public boolean isAttached() {
        return attached;
    }

    /**
     * Reports whether the host's data is a web element. A null data result, or any exception such
     * as a null host, yields false.
     */
    public boolean hasActiveState(){
        try {
            ElementInfo actionHandler = host.getData();
            if (actionHandler != null) {
                return actionHandler.isWebElement();
            }
        }catch (Exception e){

        }
        return false;
    }
}
