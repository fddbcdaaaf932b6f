/*
 * Pairs a publication product with its store product for the subscription list. Items are ordered
 * by subscription period, shortest first.
 */
package com.obnomex.cobi;

import com.obnomex.p4p.appconfig.Product;

import java.util.Iterator;
import java.util.List;

final class SubscriptionItem implements Comparable<Object> {
	final BuyActivity activity;
	Product product;
	com.obnomex.paylib.Product purchase;

	SubscriptionItem(BuyActivity owner) {
		activity = owner;
	}

	final boolean applyPurchase(List<com.obnomex.paylib.Product> list) {
		Iterator<com.obnomex.paylib.Product> it = list.iterator();
		while (it.hasNext()) {
			com.obnomex.paylib.Product item = (com.obnomex.paylib.Product) it
					.next();
			// The first store entry whose uid equals the product id wins. It is removed from the
			// caller's list so that it cannot be paired again.
			if (item.getUid().equals(product.getProductId())) {
				purchase = item;
				product.setStatus(item.getSku());
				it.remove();
				return true;
			}
		}

		return false;
	}

	public int compareTo(Object object) {
		SubscriptionItem other = (SubscriptionItem) object;
		return product.getSubscriptionPeriod()
				- other.product.getSubscriptionPeriod();
	}
}
