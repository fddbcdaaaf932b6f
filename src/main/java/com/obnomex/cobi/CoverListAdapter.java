/*
 * Flow adapter for issue covers that builds a portrait or landscape cover view, each with a
 * CoverItemHolder. onChanged acts on the current issue: for an issue the issue store accepts, it
 * marks the issue in the download store, then opens the downloaded PDF or starts the download.
 * Otherwise it asks the activity to buy the issue. Moved and stopped flow events go to the
 * activity to show or hide issue details.
 */
package com.obnomex.cobi;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.obnomex.cobispiele.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.appconfig.Issue;
import com.obnomex.uilib.BaseFlowAdapter;
import com.obnomex.uilib.FlowOrientation;
import com.obnomex.util.download.ZipDirectory;

import java.util.List;

final class CoverListAdapter extends BaseFlowAdapter {

    /**
     * Used as passed, without a copy; getItems returns this same list.
     */
    private List<Issue> items;
    final MainActivity activity;

    public CoverListAdapter(MainActivity activity, List items) {
        this.activity = activity;
        this.items = items;
    }

    @Override
    public final int getCount() {
        return items.size();
    }


    @Override
    public final View getView(int position, int orientation, View v, ViewGroup parent) {

        // A recycled view is reused as it is, so it must come from the orientation requested; only
        // the landscape layout has a title view.
        if (orientation == FlowOrientation.PORTRAIT) {
            if (v == null) {
                LayoutInflater inflater = LayoutInflater.from(parent.getContext());
                v = inflater.inflate(R.layout.cover_item_port, parent, false);
                CoverItemHolder holder = new CoverItemHolder(activity, this);

                holder.coverView = (ImageView) v.findViewById(R.id.coverItemImg);
                holder.progressOverlay = v.findViewById(R.id.coverItemOverlay);
                holder.progressBar = (ProgressBar) v.findViewById(R.id.coverItemProgressBar);
                holder.progressText = (TextView) v.findViewById(R.id.coverItemProgressText);
                v.setTag(holder);
            }
        } else if (v == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            v = inflater.inflate(R.layout.cover_item_land, parent, false);
            CoverItemHolder holder = new CoverItemHolder(activity, this);

            holder.coverView = (ImageView) v.findViewById(R.id.coverItemImg);
            holder.titleView = (TextView) v.findViewById(R.id.coverItemText);
            holder.progressOverlay = v.findViewById(R.id.coverItemOverlay);
            holder.progressBar = (ProgressBar) v.findViewById(R.id.coverItemProgressBar);
            holder.progressText = (TextView) v.findViewById(R.id.coverItemProgressText);
            v.setTag(holder);
        }

        CoverItemHolder holder = (CoverItemHolder) v.getTag();
        // position is set before bind so the holder's callbacks refresh the right cover.
        holder.position = position;
        holder.bind(items.get(position));

        return v;
    }


    @Override
    protected final void onChanged() {
        Issue i = getCurrentItem();
        if (App.getInstance().getIssueStore().accepts(i)) {
            ZipDirectory zipDir = App.getInstance().createDownloadTask(i);
            // True when the issue was not yet in the download store.
            boolean listChanged = !App.getInstance().getDownloadStore().contains(i);

            App.getInstance().getDownloadStore().setPending(java.util.Collections.singleton(i), false);

            // Saving is done here only when the issue was already in the list.
            if (!listChanged) {
                App.getInstance().getDownloadStore().save();
            }
            // state 3: already downloaded, open it
            if (zipDir.getState() == 3) {
                activity.openIssuePdf(i, 0, false);
            } else {
                if (App.getInstance().downloadIssue(i)) {
                    smoothScrollTo(getCurrentPosition());
                }
            }
        } else {
            // Issues the store does not accept go to the purchase flow at the current position.
            activity.buyIssue(getCurrentPosition());
        }
    }

    @Override
    public final void onItemChanged(int position, boolean animated) {
        // Only animated changes show the issue; changes without animation leave the details as
        // they are.
        if (animated) {
            activity.showIssue(position);
        }
    }

    public final Issue getCurrentItem() {
        // Reads the list at getCurrentPosition(), so the list must not be empty.
        return items.get(getCurrentPosition());
    }

    public final List<Issue> getItems() {
        return items;
    }


    @Override
    public final void onFlowStopped() {
        activity.hideIssueInfo();
    }

}
