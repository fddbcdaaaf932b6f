/*
 * Supplies App.isLite(), App.isBeta() and the AppConfig user agent to its superclass through the
 * overridden methods a, b and c.
 */
package com.obnomex.p4p;

final class HockeyAppAdapter extends net.hockeyapp.android.g {
    final App app;

    HockeyAppAdapter(App app) {
        this.app = app;
    }

    @Override
    public final boolean a() {
        return App.isLite();
    }

    @Override
    public final boolean b() {
        return App.isBeta();
    }

    @Override
    public final String c() {
        return AppConfig.instance.getUserAgent();
    }
}
