/*
 * A publish/subscribe hub for topics, shared through one static instance. register stores a
 * ListenerEntry under the listener's toString() and adds that id to the subscriber list of each
 * topic. dispatch looks up the ids for a topic and, on a background executor, calls each listener
 * whose weak reference still resolves. Entries whose listener has been collected are removed after
 * that pass. unregister and removeListenerById drop the entry and remove its id from the topics it
 * recorded.
 */
package abbi.io.abbisdk;

import android.os.Bundle;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class EventBroadcaster {
    /**
     * Eager singleton; getInstance returns this object.
     */
    public static final EventBroadcaster instance = new EventBroadcaster();
    /**
     * Both maps are concurrent, since dispatch reads them on a background executor while register
     * and unregister may change them.
     */
    public final Map<String, ListenerEntry> listeners = new ConcurrentHashMap<>();
    public final Map<String, List<String>> topicSubscribers = new ConcurrentHashMap<>();

    public static EventBroadcaster getInstance() {
        return instance;
    }

    public interface EventListener {
        void onBroadcastEvent(String topic, Bundle attributes);
    }

    public void unregister(EventListener eventListener) {
        try {
            String listenerId = eventListener.toString();
            if (!this.listeners.containsKey(listenerId)) {
                return;
            }
            removeListenerById(listenerId);
        } catch (Exception e) {
            WalkMeLog.error("failed to unregister " + e.getMessage());
        }
    }

    /**
     * Subscriber lists are CopyOnWriteArrayList, so dispatch can iterate a list while it is
     * changed. Within one topic, an id is added only once.
     */
    public synchronized void register(EventListener listener, String... topics) {
        try {
            String listenerId = listener.toString();
            ListenerEntry entry = new ListenerEntry(topics, listener);
            this.listeners.put(listenerId, entry);
            for (String topic : topics) {
                List<String> subscribers = this.topicSubscribers.get(topic);
                if (subscribers == null) {
                    subscribers = new CopyOnWriteArrayList<>();
                    this.topicSubscribers.put(topic, subscribers);
                }
                if (!subscribers.contains(listenerId)) {
                    subscribers.add(listenerId);
                }
            }
        } catch (Exception e) {
            WalkMeLog.error("failed to register listener " + e.getMessage());
        }
    }

    /**
     * A null id is ignored. The entry's stored topics decide which subscriber lists lose the id.
     */
    public final synchronized void removeListenerById(String listenerId) {
        if (listenerId == null) {
            return;
        }
        try {
            ListenerEntry entry = this.listeners.remove(listenerId);
            if (entry != null) {
                for (String topic : entry.topics) {
                    List<String> subscribers = this.topicSubscribers.get(topic);
                    if (subscribers != null) {
                        subscribers.remove(listenerId);
                    }
                }
            }
        } catch (Exception e) {
            WalkMeLog.error(e.getMessage());
        }
    }

    /**
     * The id list is read on the caller's thread, but listeners run on the background executor, so
     * UI listeners must post to the main thread themselves. A null extras is replaced by an empty
     * Bundle. An exception from a listener is logged and ends this dispatch, so the loop and
     * cleanup stop there.
     */
    public void dispatch(final String topic, final Bundle extras) {
        final List ids = topicSubscribers.get(topic);
        if (ids == null || ids.isEmpty())
            return;
        BackgroundExecutor.executeParallel(new Runnable() {
            @Override
            public void run() {
                try {
                    List deadListeners = new ArrayList();
                    for (String id : (List<String>) ids) {
                        ListenerEntry entry = listeners.get(id);
                        if (entry != null) {
                            if (entry.listenerRef.get() != null) {
                                entry.listenerRef.get().onBroadcastEvent(topic, extras != null ? extras : new Bundle());
                            } else
                                deadListeners.add(id);
                        }
                    }
                    // Collected listeners are removed after the loop rather than during it,
                    // through the synchronized removeListenerById.
                    for (String id : (List<String>) deadListeners) {
                        removeListenerById(id);
                    }
                } catch (Exception e) {
                    WalkMeLog.error("failed to call to onBroadcastEvent " + e.getMessage());
                }
            }
        });
    }

    /**
     * The topics are kept so removal can find every list holding the id. The weak reference means
     * registering does not keep the listener alive.
     */
    public static class ListenerEntry {
        public final String[] topics;
        public WeakReference<EventListener> listenerRef;

        public ListenerEntry(String[] topics, EventListener listener) {
            this.topics = topics;
            this.listenerRef = new WeakReference<>(listener);
        }
    }
}
