/*
 * Fragment helpers that forward update and open requests for an issue to the host activity. The
 * host must be a P4PActivity, or the cast throws.
 */
package com.obnomex.p4p;

import com.obnomex.p4p.appconfig.Issue;
import com.obnomex.p4p.compat.P4PFragmentBase;

public class P4PFragment extends P4PFragmentBase {
    protected final void updateIssue(Issue p_issue, Object p_sharedLock) {
        P4PActivity activity = (P4PActivity)this.getActivity();
        activity.updateIssue(p_issue);
    }
    protected final void openIssue(Issue p_issue, Object p_sharedLock) {
        P4PActivity activity = (P4PActivity)this.getActivity();
        activity.openIssue(p_issue);
    }
}
