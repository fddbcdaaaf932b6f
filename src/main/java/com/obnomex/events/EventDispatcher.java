/*
 * Keeps a list of weakly held listeners for each event name and delivers every dispatched event to
 * each live one by posting an EventDeliveryRunnable to the main looper. The map is locked only to
 * find or create a list, and each list has its own lock for adding and dispatching. A listener
 * stays registered until it is garbage collected or returns false from onEvent.
 */
package com.obnomex.events;

import android.os.Handler;
import android.os.Looper;

import com.obnomex.p4p.App;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

public final class EventDispatcher {

    private HashMap<String, LinkedList<WeakReference<EventListener>>> listeners = new HashMap<String, LinkedList<WeakReference<EventListener>>>();

    private static EventDispatcher instance = null;

    public static boolean debugToasts = false;

    private static EventDispatcherLock lock = new EventDispatcherLock();

    protected static EventDispatcher getInstance() {

        if (instance == null) instance = new EventDispatcher();

        return instance;

    }

    protected final void addListener(String name, EventListener listener) {

        // Null names or listeners are ignored, and a listener already in the list, compared by
        // identity, is not added twice.
        if (listener == null || name == null) return;

        LinkedList<WeakReference<EventListener>> list;

        synchronized (listeners) {

            list = listeners.get(name);

            if (list == null) {

                list = new LinkedList<WeakReference<EventListener>>();
                listeners.put(name, list);

            }

        }

        synchronized (list) {

            // Do nothing if list already contains listener

            for (WeakReference<EventListener> entry : list)
                if (entry.get() == listener) return;

            list.add(new WeakReference<EventListener>(listener));

        }

    }

    protected final void dispatch(String name, Object data) {

        if (App.getInstance() == null) return;

        LinkedList<WeakReference<EventListener>> list = null;

        synchronized (listeners) {

            list = listeners.get(name);

        }

        // A name nobody registered for has no list, so the event is dropped.
        if (list == null) return;

        synchronized (list) {

            if (list.isEmpty()) return;

            // Posting to the main looper makes delivery asynchronous and on the UI thread,
            // whatever thread called dispatch.
            Handler handler = new Handler(Looper.getMainLooper());

            if (debugToasts) {

                handler.post(new DebugToastRunnable(this, name, data));

            }

            Iterator<WeakReference<EventListener>> it = list.iterator();

            while (it.hasNext()) {

                WeakReference<EventListener> entry = it.next();

                EventListener listener = entry.get();

                // Entries whose listener was collected, or cleared by a false onEvent, are removed
                // here. Three entries with one cleared leave two in the list and post two
                // runnables.
                if (listener == null) {

                    it.remove();

                    continue;

                }

                handler.post(new EventDeliveryRunnable(this, listener, name, data, entry));

            }

        }

    }

}
