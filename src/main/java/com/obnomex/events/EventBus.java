/*
 * Static entry point to the event system. post hands a name and data to the shared
 * EventDispatcher, and register adds a listener for a name. Both catch and log any Throwable, so
 * callers never see an error.
 */
package com.obnomex.events;

import android.util.Log;

public final class EventBus {

    public static void post(String name, Object data) {

        try {

            EventDispatcher.getInstance().dispatch(name, data);

        } catch (Throwable t) {

            Log.e("EV", "EV.post(..) error!", t);

        }

    }

    /**
     * Registers the listener under the name; it posts no event.
     */
    public static void register(String name, EventListener listener) {

        try {

            EventDispatcher.getInstance().addListener(name, listener);

        } catch (Throwable t) {

            Log.e("EV", "EV.post(..) error!", t);

        }

    }

}
