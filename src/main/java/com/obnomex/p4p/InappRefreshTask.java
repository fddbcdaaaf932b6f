package com.obnomex.p4p;

/**
 * Just a simple {@link Runnable} passed to the main thread in order to refresh the in-app messages
 */
final class InappRefreshTask implements Runnable {
    /** Reference to the {@link App} instance */
    final App app;

    /**
     * Retrieves the current activity from {@link #app} and shows its new in-app messages.
     */
    @Override
    public final void run() {
        // App has no current activity when no P4PActivity is resumed; nothing to show then.
        if (this.app.getActivity() != null) {
            this.app.getActivity().layoutShowNewInappMessages(null);
        }
    }

    /**
     * @param p_app Reference to the {@link App} instance
     */
    InappRefreshTask(final App p_app) {
        this.app = p_app;
    }
}
