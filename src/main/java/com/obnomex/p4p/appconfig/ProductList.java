/*
 * Parses a JSON array of product descriptions into PlacedProduct objects resolved against a
 * Catalog, and keeps the source text for getJson. findProduct and containsProduct look products up
 * by id, ignoring case for exact ids; containsProduct also accepts any product sharing the part
 * before the last dot. writeTo writes nothing.
 */
package com.obnomex.p4p.appconfig;

import java.io.DataOutput;
import java.util.Iterator;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;

public final class ProductList implements BinaryWritable {
	private String json;
	private Vector<PlacedProduct> products;

	public static ProductList parse(String jsonSource, Catalog catalog) throws JSONException {
		final ProductList result = new ProductList();
		result.json = jsonSource;
		result.products = new Vector<PlacedProduct>();
		JSONArray source = null;
		// Text that isn't a valid JSON array gives an empty list, not an error; a malformed
		// element inside a valid array still throws.
		try {
			source = new JSONArray(jsonSource);
		} catch (Exception e) {}
		if (source != null) {
			for (int i = 0; i < source.length(); i++) {
				final PlacedProduct product = PlacedProduct.parse(source.getJSONObject(i), catalog);
				result.products.add(product);
			}
		}
		return result;
	}

	public final PlacedProduct findProduct(String productId) {
		Iterator<PlacedProduct> it = products.iterator();
		while (it.hasNext()) {
			PlacedProduct current = it.next();
			if (current.getProductId().equalsIgnoreCase(productId)) {
				return current;
			}
		}
		return null;
	}

	final String getJson() {
        return json;
    }

	@Override
	public final void writeTo(DataOutput output) {}

    public final boolean containsProduct(String productId) {
    	// With a dot, as in probeAbo.7, the prefix probeAbo is matched case-sensitively by
    	// startsWith, so a product probeAbo.30 counts.
    	final int lastIndexOfDot = productId.lastIndexOf(".");
    	if (lastIndexOfDot != -1) {
    		final String template = productId.substring(0, lastIndexOfDot);
        	Iterator<PlacedProduct> it = products.iterator();
        	while (it.hasNext()) {
        		if (it.next().getProductId().startsWith(template)) {
        			return true;
        		}
        	}
    	} else {
        	Iterator<PlacedProduct> it = products.iterator();
        	while (it.hasNext()) {
        		PlacedProduct current = (PlacedProduct) it.next();
        		if (current.getProductId().equalsIgnoreCase(productId)) {
        			return true;
        		}
        	}
    	}
    	return false;
    }
}
