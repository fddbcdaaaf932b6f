/*
 * A Product parsed from JSON that also carries the product groups named by its pdfPlaces ids.
 * parse resolves each id through the Catalog, and hasPlace checks whether a group id is among
 * them.
 */
package com.obnomex.p4p.appconfig;

import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PlacedProduct extends Product {
	private Vector<ProductGroup> places;

	/**
	 * No single group is attached, and available replaces the base constructor's default of 1.
	 */
	private PlacedProduct(String productId, int period, int available) {
		super(null, productId, period);
		this.available = available;
    }

    public static PlacedProduct parse(JSONObject desc, Catalog catalog) throws JSONException {
		final PlacedProduct result = new PlacedProduct(desc.getString("productId"), desc.getInt("subscriptionPeriod"), desc.getInt("available"));
        result.places = new Vector<ProductGroup>();
		final JSONArray places = desc.getJSONArray("pdfPlaces");
		for (int i = 0; i < places.length(); i++) {
			// Ids the Catalog can't resolve are skipped, so places can be shorter than pdfPlaces.
			final ProductGroup decorator = catalog.getGroupById(places.getInt(i));
			if (decorator != null) {
				result.places.add(decorator);
			}
		}
    	return result;
    }

    /**
     * Linear scan by group id; false when places is empty.
     */
    public final boolean hasPlace(int decoratorId) {
    	if (places != null && places.size() > 0) {
    		Iterator<ProductGroup> it = places.iterator();
        	while (it.hasNext()) {
        		ProductGroup current = it.next();
        		if (current.getId() == decoratorId) {
        			return true;
        		}
        	}
    	}
    	return false;
    }

    @Override
    public final String toString() {
        return super.toString();
    }
}
