/*
 * Describes one purchasable product: its id, subscription period, availability, enabled flag and a
 * display label built from the templates in AppConfig.sessionHolder. Periods 1, 30, 60, 90, 180
 * and 365 map to fixed types; other periods with a probeAbo. id take a trial day count from the
 * group's properties; any other positive period is CUSTOM. The constructor, fromJson and
 * getDescription each repeat this mapping, so a change to one must be mirrored in the others.
 * writeTo serializes the fields in a fixed order.
 */
package com.obnomex.p4p.appconfig;

import com.obnomex.p4p.AppConfig;

import java.io.DataOutput;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Vector;

import org.json.JSONException;
import org.json.JSONObject;

public class Product implements BinaryWritable {
	/**
	 * Global switch: when true, getDescription rebuilds the label on every call from the current
	 * templates.
	 */
	public static boolean showLabels = false;
	public final static SimpleDateFormat dateFormat = new SimpleDateFormat("dd-MM-yyyy");
	/**
	 * Regex made from AppConfig.fileNamePattern by turning each y, M and d into [0-9]. A pattern
	 * like yyyyMMdd becomes eight digit classes, so a single-issue id of eight digits matches it
	 * fully.
	 */
	private final static String datePattern = AppConfig.fileNamePattern.replace("y", "[0-9]").replace("M", "[0-9]").replace("d", "[0-9]");

	protected ProductGroup place;
	protected boolean enabled = false;
	protected Issue source;
	protected String description;
	protected String productId;
	protected int available, subscriptionPeriod, type;
	protected String sapId = "";
	protected String status = "--";

	private Product() { }

	public Product(ProductGroup decorator, String productId, int period) {
		place = decorator;
		this.productId = productId;
		this.available = 1;
		this.subscriptionPeriod = period;
		switch (subscriptionPeriod) {
			case 1:
				type = PeriodType.SINGLE;
				description = AppConfig.sessionHolder.name;
				// Single ids matching the dated pattern are disabled; any other single id stays
				// enabled.
				enabled = !productId.matches(datePattern);
				break;
			case 30:
				type = PeriodType.MONTH;
				description = String.format(AppConfig.sessionHolder.currency, 1);
				enabled = true;
				break;
			case 60:
				type = PeriodType.TWO_MONTHS;
				description = String.format(AppConfig.sessionHolder.note, 2);
				enabled = true;
				break;
			case 90:
				type = PeriodType.THREE_MONTHS;
				description = String.format(AppConfig.sessionHolder.note, 3);
				enabled = true;
				break;
			case 180:
				type = PeriodType.SIX_MONTHS;
				description = String.format(AppConfig.sessionHolder.note, 6);
				enabled = true;
				break;
			case 365:
				type = PeriodType.YEAR;
				description = String.format(AppConfig.sessionHolder.sku, 1);
				enabled = true;
				break;
			default:
				// Trial ids take their day count from the group. A count of 1 uses the singular
				// template and more uses the plural one with the count. A count of 0 or less gives
				// type NONE with no label, yet the product stays enabled.
				if (this.productId.startsWith("probeAbo.")) {
					final int count = place.getProperties().getProbeDays();
					if (count == 1) {
						type = PeriodType.TRIAL;
						description = String.format(AppConfig.sessionHolder.title, 1);
					} else if (count > 0) {
						type = PeriodType.TRIAL;
						description = String.format(AppConfig.sessionHolder.subtitle, count);
					} else {
						type = PeriodType.NONE;
					}
					enabled = true;
				} else if (subscriptionPeriod > 0) {
					type = PeriodType.CUSTOM;
					description = String.format(AppConfig.sessionHolder.price, subscriptionPeriod);
					enabled = true;
				} else {
					type = PeriodType.NONE;
					description = null;
					enabled = true;
				}
		}
	}

	/**
	 * Single-issue product tied to an Issue: the group is the root of its publication, the period
	 * is forced to 1 and the product is disabled whatever its id. status keeps its default.
	 */
	public static Product fromSubscription(JSONObject entry, Issue publication) throws JSONException {
		Product result = new Product();
		result.place = publication.getPublication().getRoot();
		result.source = publication;
		result.available = entry.getInt("available");
		result.subscriptionPeriod = 1;
		result.type = PeriodType.SINGLE;
		result.enabled = false;
		result.description = AppConfig.sessionHolder.name;
		result.productId = entry.getString("productId");
        result.sapId = entry.optString("sapId", "");
		return result;
	}

	/**
	 * Same mapping as the constructor, but available and sapId come from the entry. productId,
	 * available and subscriptionPeriod throw JSONException when absent, while sapId falls back to
	 * an empty string.
	 */
	public static Product fromJson(JSONObject entry, ProductGroup decorator) throws JSONException {
		Product result = new Product();
		result.place = decorator;
		result.available = entry.getInt("available");
		result.subscriptionPeriod = entry.getInt("subscriptionPeriod");
		result.productId = entry.getString("productId");
        result.sapId = entry.optString("sapId", "");
		switch (result.subscriptionPeriod) {
			case 1:
				result.type = PeriodType.SINGLE;
				result.description = AppConfig.sessionHolder.name;
				result.enabled = !result.productId.matches(datePattern);
				break;
			case 30:
				result.type = PeriodType.MONTH;
				result.description = String.format(AppConfig.sessionHolder.currency, 1);
				result.enabled = true;
				break;
			case 60:
				result.type = PeriodType.TWO_MONTHS;
				result.description = String.format(AppConfig.sessionHolder.note, 2);
				result.enabled = true;
				break;
			case 90:
				result.type = PeriodType.THREE_MONTHS;
				result.description = String.format(AppConfig.sessionHolder.note, 3);
				result.enabled = true;
				break;
			case 180:
				result.type = PeriodType.SIX_MONTHS;
				result.description = String.format(AppConfig.sessionHolder.note, 6);
				result.enabled = true;
				break;
			case 365:
				result.type = PeriodType.YEAR;
				result.description = String.format(AppConfig.sessionHolder.sku, 1);
				result.enabled = true;
				break;
			default:
				if (result.productId.startsWith("probeAbo.")) {
					final int count = result.place.getProperties().getProbeDays();
					if (count == 1) {
						result.type = PeriodType.TRIAL;
						result.description = String.format(AppConfig.sessionHolder.title, 1);
					} else if (count > 0) {
						result.type = PeriodType.TRIAL;
						result.description = String.format(AppConfig.sessionHolder.subtitle, count);
					} else {
						result.type = PeriodType.NONE;
					}
					result.enabled = true;
				} else if (result.subscriptionPeriod > 0) {
					result.type = PeriodType.CUSTOM;
					result.description = String.format(AppConfig.sessionHolder.price, result.subscriptionPeriod);
					result.enabled = true;
				} else {
					result.type = PeriodType.NONE;
					result.description = null;
					result.enabled = true;
				}
		}
		return result;
	}

	public static List<String> toProductIds(List<Product> source) {
		Vector<String> result = new Vector<String>();
		for (int i = 0; i < source.size(); i++) {
			result.add(source.get(i).productId);
		}
		return result;
	}

	/**
	 * Accepts ids starting with the coupon prefix, or ids of exactly eight ASCII letters or
	 * digits. The class is a union of A-Z, a-z and 0-9, and matches needs the whole id to fit, so
	 * Ab3dEf9h passes and Ab3dEf9 fails.
	 */
	public static boolean isValidProductId(String productId) {
		return productId.startsWith(AppConfig.instance.couponPrefix) || productId.matches("([[A-Z][a-z][0-9]]){8}");
	}

	public final int getSubscriptionPeriod() {
		return subscriptionPeriod;
	}

	@Override
	public final void writeTo(DataOutput output) throws IOException {
		// Record order: version 1, type minus one, period, available, enabled, productId, sapId,
		// description, status; a reader must follow it.
		output.writeInt(1);
		output.writeInt(type - 1);
		output.writeInt(subscriptionPeriod);
		output.writeInt(available);
		output.writeBoolean(enabled);
		output.writeUTF(productId);
		output.writeUTF(sapId);
		// writeUTF can't take null, so a missing description is written as the marker nUlL.
		output.writeUTF(description == null ? "nUlL" : description);
		output.writeUTF(status);
	}

	public final ProductGroup getPlace() {
		return place;
	}

	public final void setStatus(String status) {
		this.status = status;
    }

	/**
	 * available is 1 after the constructor and the JSON value otherwise; any count above zero
	 * counts.
	 */
	public final boolean isAvailable() {
		return available > 0;
	}

	public final boolean isEnabled() {
		return enabled;
	}

	public final String getProductId() {
		return productId;
	}
	
	public final String getDescription() {
		// While showLabels is set, the label is recomputed and stored back into description on
		// each call; otherwise the value fixed at creation is returned.
		if (showLabels) {
			switch (subscriptionPeriod) {
				case 1:
					description = AppConfig.sessionHolder.name;
					break;
				case 30:
					description = String.format(AppConfig.sessionHolder.currency, 1);
					break;
				case 60:
					description = String.format(AppConfig.sessionHolder.note, 2);
					break;
				case 90:
					description = String.format(AppConfig.sessionHolder.note, 3);
					break;
				case 180:
					description = String.format(AppConfig.sessionHolder.note, 6);
					break;
				case 365:
					description = String.format(AppConfig.sessionHolder.sku, 1);
					break;
				default:
					// Trial ids with zero or fewer days keep the previous description, unlike the
					// branch below, which clears it.
					if (productId.startsWith("probeAbo.")) {
						final int count = place.getProperties().getProbeDays();
						if (count == 1) {
							description = String.format(AppConfig.sessionHolder.title, 1);
						} else if (count > 0) {
							description = String.format(AppConfig.sessionHolder.subtitle, count);
						}
					} else if (subscriptionPeriod > 0) {
						description = String.format(AppConfig.sessionHolder.price, subscriptionPeriod);
					} else {
						description = null;
					}
			}
		}
		return description;
	}

	public final int getType() {
		return type;
	}

	@Override
	public String toString() {
		return super.toString();
	}
}
