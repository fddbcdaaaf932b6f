/*
 * Builds a fixed list of display strings for the current publication in the constructor and shows
 * each string as one text row. The item store is asked for a subscription entry tied to the
 * session's install date and for the visible one-time purchases in descending order. Each entry is
 * formatted with a string template and a date. The list is never refreshed afterwards, so later
 * purchases appear only in a new adapter.
 */
package com.obnomex.cobi;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnomex.cobispiele.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.Session;
import com.obnomex.p4p.appconfig.ItemCache;
import com.obnomex.p4p.appconfig.OneTimePurchase;
import com.obnomex.p4p.appconfig.Product;
import com.obnomex.p4p.appconfig.ProductGroup;
import com.obnomex.p4p.appconfig.SubscriptionPurchase;

import java.text.SimpleDateFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

final class ActiveAboAdapter extends BaseAdapter {

    private int layoutId;
    private Context context;

    /**
     * Rows in display order: the subscription line, if there is one, comes first, then one line
     * per one-time purchase.
     */
    private Vector<String> items = new Vector<String>();

    public ActiveAboAdapter(Context context, int resource, int startYear, int endYear) {
        this.context = context;
        this.layoutId = R.layout.active_abo_list_item;

        // Dates are written as two-digit day, two-digit month and four-digit year, separated by
        // dots.
        SimpleDateFormat cal = new SimpleDateFormat("dd.MM.yyyy");

        ProductGroup group = App.getInstance().getState().getItem().getPublication();

        ItemCache cache = App.getInstance().getIssueStore();

        SubscriptionPurchase sub = cache.getEntry(group, Session.getInstance().getInstallDate());

        if (sub != null) {
            // add normal abo
            items.add(String.format(this.context.getString(R.string.activeAboTemplate), new Product(group, sub.getProductId(),
                    sub.getQuantity()).getDescription(), cal.format(sub.getEndDate())));
        }

        List<OneTimePurchase> otps = cache.getVisiblePages(group, true, ItemCache.descendingOrder);

        if (!otps.isEmpty()) {
            // for single issues
            String template = this.context.getString(R.string.activeSingleIssueTemplate);

            for (Iterator<OneTimePurchase> i = otps.iterator(); i.hasNext();) {
                // Each single-issue line carries only the purchase date, and the lines follow the
                // descending order requested from the store.
                items.add(String.format(template, cal.format(i.next().getDate())));
            }
        }
    }

    @Override
    public final int getCount() {
        return items.size();
    }

    @Override
    public final Object getItem(int position) {
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {

        // A recycled row is cast straight to TextView, so the root of the row layout must be a
        // TextView.
        TextView text = convertView == null ? (TextView) LayoutInflater.from(context).inflate(layoutId, parent, false)
                : (TextView) convertView;

        text.setText(items.get(position));

        return text;
    }

}
