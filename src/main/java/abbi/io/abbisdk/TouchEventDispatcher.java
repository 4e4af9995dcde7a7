/*
 * Passes touch events and visibility changes to registered listeners held in a lazily created
 * singleton. Listeners are kept in insertion order, with duplicates rejected by equals, and null
 * entries are skipped during dispatch. An exception from any listener ends that dispatch for the
 * remaining listeners and is only logged.
 */
package abbi.io.abbisdk;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class TouchEventDispatcher {
    public static TouchEventDispatcher instance;
    public List<EventListener> listeners = new ArrayList<>();

    /**
     * Created on the first call without synchronisation; later calls return the same object.
     */
    public static TouchEventDispatcher getInstance() {
        if (instance == null) {
            instance = new TouchEventDispatcher();
        }
        return instance;
    }

    public TouchEventDispatcher() {
    }

    public void addListener(EventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void dispatchTouchEvent(MotionEvent e) {
        try {
            // A listener that adds or removes listeners during this loop makes the iterator throw
            // ConcurrentModificationException; this is caught here and ends the dispatch.
            for (EventListener listener : listeners) {
                if (listener != null) {
                    listener.onDispatchedTouchEvent(e);
                }
            }
        } catch (Exception ignore) {
            WalkMeLog.error(ignore.getMessage());
        }
    }

    public void dispatchVisibilityChange(boolean visible) {
        try {
            for (EventListener listener : listeners) {
                if (listener != null) {
                    listener.onVisibilityChanged2(visible);
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }


    /**
     * Removal uses equals, so an equal but distinct listener object also unregisters a matching
     * entry.
     */
    public void removeListener(EventListener listener) {
        try {
            if (listeners.contains(listener)) {
                listeners.remove(listener);
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    public interface EventListener {
        void onDispatchedTouchEvent(MotionEvent ev);
        void onVisibilityChanged2(boolean isVisible);
    }
}
