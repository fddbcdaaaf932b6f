/*
 * Runs the shared P4PActivity setup, then starts app initialization through App.initApp on each
 * create.
 */
package com.obnomex.p4p;

import android.os.Bundle;

public class P4PMainActivity extends P4PActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.getInstance().initApp();
    }
}
