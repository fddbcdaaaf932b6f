/*
 * Applies an InitResult in the background: it stores the result's app id in the Session, passes
 * the result to App.processState with the issue and download stores, then updates the issue store.
 * Back on the UI thread it sets the result's status to 1, makes it the App state and calls
 * handleInitResult.
 */
package com.obnomex.p4p;

public final class ActivateTask extends ExecutorAsyncTask {
    private InitResult update;

    public ActivateTask(InitResult update) {
        this.update = update;
    }

    private InitResult applyUpdate() {
        Session.getInstance().setAppId(this.update.refreshResult.appId);
        App.getInstance().processState(this.update, App.getInstance().getIssueStore(), App.getInstance().getDownloadStore(), false, true);
        App.getInstance().getIssueStore().update(this.update);
        return this.update;
    }

    @Override
    protected final Object doInBackground(Object[] params) {
        return applyUpdate();
    }

    @Override
    protected final void onPostExecute(Object result) {
        InitResult initResult = (InitResult) result;
        if (initResult != null) {
            initResult.setStatus(1);
            App.getInstance().setState(initResult);
            App.getInstance().handleInitResult();
        }
    }
}
