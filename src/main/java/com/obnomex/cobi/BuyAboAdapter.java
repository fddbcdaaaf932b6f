/*
 * Lists subscriptions the user can buy for the activity's issue and starts a purchase when one is
 * tapped. The constructor first builds a header item for the main product, and applyPurchase
 * removes its matching store entry from the list. The remaining store products are paired with the
 * publication product of the same name. Only non-single period types are kept, and they are sorted
 * by subscription period.
 */
package com.obnomex.cobi;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obnomex.cobispiele.R;
import com.obnomex.p4p.App;
import com.obnomex.p4p.appconfig.PeriodType;
import com.obnomex.p4p.appconfig.Product;
import com.obnomex.p4p.appconfig.PurchaseDetails;

import java.util.Collections;
import java.util.List;
import java.util.Vector;

final class BuyAboAdapter extends BaseAdapter implements
		AdapterView.OnItemClickListener {
	final BuyActivity activity;
	List<SubscriptionItem> items = new Vector();
	SubscriptionItem headerItem;

	public BuyAboAdapter(BuyActivity owner, List list) {
		activity = owner;

		headerItem = new SubscriptionItem(owner);
		headerItem.product = activity.issue2.getPublication().findProductByName(
				CBApplication.getMainProductId(activity.issue2));

		// The header survives only when the publication has the main product and a store entry
		// with its id was found.
		if (headerItem.product == null) {
			headerItem = null;
		} else {
			if (headerItem.applyPurchase(list) == false)
				headerItem = null;
		}

		for (int n = 0; n < list.size(); n++) {
			SubscriptionItem item = new SubscriptionItem(owner);
			item.purchase = (com.obnomex.paylib.Product) list
					.get(n);

			Product product = activity.issue2.getPublication()
					.findProductByName(item.purchase.getUid());
			// A store entry with no publication product of that name is dropped, as is a
			// single-issue product.
			if (product != null
					&& product.getType() != PeriodType.SINGLE) {
				item.product = product;
				item.product.setStatus(item.purchase.getSku());

				items.add(item);
			}
		}

		Collections.sort(items);
	}

	public final int getCount() {
		return items.size();
	}

	public final Object getItem(int position) {
		return items.get(position);
	}

	public final long getItemId(int position) {
		return position;
	}

	public final View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(activity).inflate(R.layout.buy_abo_item,
					parent, false);

			TextView t = (TextView) view.findViewById(R.id.buyAboItemButton);
			view.setTag(t);
		}

		TextView t = (TextView) view.getTag();
		SubscriptionItem si = items.get(position);
		t.setText(si.product.getDescription() + ": " + si.purchase.getSku());

		return view;
	}

	public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// While the purchasing flag is set, taps are ignored, so only one purchase can be in
		// progress from this list.
		if (activity.purchasing == false) {
			SubscriptionItem si = items.get(position);
			activity.showProgress();
			activity.purchasing = true;
			App.getInstance().startPurchase(activity,
					activity, si.product, si.purchase,
					new PurchaseDetails(si.product, activity.issue2,
							si.purchase));
		}
	}
}
