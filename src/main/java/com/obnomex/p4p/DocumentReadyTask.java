/*
 * UI task that passes its InitResult to the activity's onUpdate when it runs and drops a null
 * result. The base P4PActivity.onUpdate is empty.
 */
package com.obnomex.p4p;

import com.obnomex.util.gui.ActivityTask;

final class DocumentReadyTask extends ActivityTask {
    final InitResult document;
    final P4PActivity activity2;

    @Override
    protected final void execute() {
        if (this.document != null) {
            this.activity2.onUpdate(this.document);
        }
    }

    DocumentReadyTask(P4PActivity activity, final InitResult document) {
        super();
        this.activity2 = activity;
        this.document = document;
    }
}
