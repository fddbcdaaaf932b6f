/*
 * Parses a JSON array into Category entries and writes them all as one binary record: version 1,
 * the count, then each category's own record. Root categories also go into activeItems, which
 * writeTo doesn't use.
 */
package com.obnomex.p4p.appconfig;

import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public final class PurchaseList implements BinaryWritable{


	private List<Category> items = new ArrayList<>();
	private List<Category>activeItems = new ArrayList<>();


	public static PurchaseList parse(String json) throws JSONException {
		PurchaseList result = new PurchaseList();
		final JSONArray array = new JSONArray(json);
		for(int i=0;i<array.length();i++){
			Category cat = Category.fromJson(array.getJSONObject(i));
			result.items.add(cat);
			if(cat.isRoot()){
				result.activeItems.add(cat);
			}
		}
		return result;
	}

	@Override
	public final void writeTo(DataOutput output) throws IOException {
		output.writeInt(1);//version

		// The count comes first so a reader knows how many category records follow.
		int num = this.items.size();
		output.writeInt(num);
		for(int i=0;i<num;i++){
			this.items.get(i).writeTo(output);
		}
	}
}
