package com.obnomex.p4p.appconfig;

import com.obnomex.p4p.AppConfig;
import com.obnomex.p4p.InitResult;
import com.obnomex.util.SecureSettings;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Vector;

/**
 * The purchase store: single issues bought (pages), dated subscriptions, trials and coupons
 * (entries) and server-checked print subscriptions (expiring purchases), kept in an encrypted
 * record file. An issue is open when one of them covers it or a registered filter accepts it.
 * Records: 1 pages, 2 entries, 3 expiring purchases, 4 pending issue ids; CachedItem blobs sit at
 * their own keys (10000 and up).
 */
public final class ItemCache extends SecureSettings implements ItemFilter {

	/**
	 * 24 * 3600 * 1000 = 86,400,000 ms, a day without clock changes.
	 */
	private static final long DAY_MS = 24 * 3600 * 1000L;

	@SuppressWarnings("unchecked")
	public static final Comparator<OneTimePurchase> descendingOrder = new PurchaseDateDescComparator();

	/**
	 * Record 1. A page's quantity holds the issue id it opens, as putPage stores it and
	 * coveringIds matches it.
	 */
	final Vector<OneTimePurchase> pages = new Vector<OneTimePurchase>();
	/**
	 * Record 2: dated ranges, matched by group id and by date.
	 */
	final Vector<SubscriptionPurchase> entries = new Vector<SubscriptionPurchase>();
	/**
	 * Record 3. getExpiringPurchases hands out this list itself, not a copy.
	 */
	private final Vector<ExpiringPurchase> expiring = new Vector<ExpiringPurchase>();
	/**
	 * Record 4. Being a set, marking the same issue twice keeps one id.
	 */
	private final HashSet<Integer> pendingIds = new HashSet<Integer>();
	/**
	 * Extra filters, asked in the order they were added. Null and duplicates are refused.
	 */
	private final List<ItemFilter> listeners = new ArrayList<ItemFilter>();

	public ItemCache(String path, byte[] key) {
		super(path, key);
	}

	/**
	 * Whole days from start to end, rounded so a daylight-saving hour does not cost a day.
	 */
	public static int daysBetween(Date start, Date end) {
		// Example: 23 hours across a clock change gives 0.96, which rounds to 1 day. 30 days and 1
		// hour give 30. An end before the start gives a negative count.
		return (int) Math.round((end.getTime() - start.getTime()) / (double) DAY_MS);
	}

	/**
	 * The access range a product bought at start gives: it begins at start, or at the issue's
	 * release when that is earlier, so the issue falls inside, and runs for the product's period
	 * (calendar months and years for the fixed periods, the group's trial days for a trial, else
	 * the period in days).
	 */
	public static DateRange rangeFor(Product product, Date start, Issue issue) {
		Date from = start;
		// Only an earlier release moves the start. A later release, or none, keeps start.
		if (issue != null && issue.getReleaseDate() != null && issue.getReleaseDate().before(from)) {
			from = issue.getReleaseDate();
		}
		// Default time zone and locale. Month and year steps follow the calendar, so 31 January
		// plus one month ends on the last day of February.
		Calendar cal = Calendar.getInstance();
		cal.setTime(from);
		switch (product.getType()) {
		case PeriodType.WEEK:
			cal.add(Calendar.DAY_OF_YEAR, 7);
			break;
		case PeriodType.MONTH:
			cal.add(Calendar.MONTH, 1);
			break;
		case PeriodType.TWO_MONTHS:
			cal.add(Calendar.MONTH, 2);
			break;
		case PeriodType.THREE_MONTHS:
			cal.add(Calendar.MONTH, 3);
			break;
		case PeriodType.SIX_MONTHS:
			cal.add(Calendar.MONTH, 6);
			break;
		case PeriodType.YEAR:
			cal.add(Calendar.YEAR, 1);
			break;
		case PeriodType.TRIAL:
			// A product with a place uses its group's probe days. Otherwise it uses its own
			// period.
			cal.add(Calendar.DAY_OF_YEAR, product.getPlace() != null
					? product.getPlace().getProperties().getProbeDays() : product.getSubscriptionPeriod());
			break;
		default:
			// NONE, SINGLE, CUSTOM and any unknown type count getSubscriptionPeriod as days.
			cal.add(Calendar.DAY_OF_YEAR, product.getSubscriptionPeriod());
			break;
		}
		Date to = cal.getTime();
		// The count rounds like daysBetween, so a one-month range gives 28 to 31 days.
		return new DateRange(from, to, daysBetween(from, to));
	}

	/**
	 * First match in list order, or null.
	 */
	public static ExpiringPurchase findByName(String productId, List<ExpiringPurchase> list) {
		for (ExpiringPurchase p : list) {
			if (p.getProductId().equals(productId)) {
				return p;
			}
		}
		return null;
	}

	@Override
	public final synchronized boolean load() {
		boolean result = super.load();
		// The lists are emptied before the result is checked. A failed base load therefore leaves
		// the store empty rather than stale.
		pages.clear();
		entries.clear();
		expiring.clear();
		pendingIds.clear();
		if (!result) {
			return false;
		}
		try {
			// A missing record reads as none of that kind. Each record is a count and then that
			// many entries, the layout writePurchases writes.
			DataInputStream in = open(1);
			if (in != null) {
				for (int n = in.readInt(); n > 0; n--) {
					pages.add(new OneTimePurchase(in));
				}
			}
			in = open(2);
			if (in != null) {
				for (int n = in.readInt(); n > 0; n--) {
					entries.add(new SubscriptionPurchase(in));
				}
			}
			in = open(3);
			if (in != null) {
				for (int n = in.readInt(); n > 0; n--) {
					expiring.add(new ExpiringPurchase(in));
				}
			}
			in = open(4);
			if (in != null) {
				for (int n = in.readInt(); n > 0; n--) {
					pendingIds.add(in.readInt());
				}
			}
		} catch (Throwable e) {
			// Any read error fails the whole load. The lists keep what was read before the error.
			return false;
		}
		return true;
	}

	private DataInputStream open(int slot) {
		byte[] data = readRecord(slot);
		return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
	}

	/** Writes the count, then each purchase, into the record at slot. */
	private void writePurchases(int slot, List<? extends StorePurchase> purchases) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.writeInt(purchases.size());
		for (StorePurchase p : purchases) {
			p.write(out);
		}
		writeRecord(slot, bytes.toByteArray());
	}

	@Override
	public final synchronized boolean save() {
		// Records 1 to 3 share one layout. The pending ids follow the same scheme: a count, then
		// one int each.
		try {
			writePurchases(1, pages);
			writePurchases(2, entries);
			writePurchases(3, expiring);

			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(pendingIds.size());
			for (Integer id : pendingIds) {
				out.writeInt(id);
			}
			writeRecord(4, bytes.toByteArray());
		} catch (Throwable e) {
			// A failed write returns false before super.save is reached.
			return false;
		}
		return super.save();
	}

	public final synchronized void addListener(ItemFilter filter) {
		if (filter != null && !listeners.contains(filter)) {
			listeners.add(filter);
		}
	}

	public final synchronized void removeListener(ItemFilter filter) {
		listeners.remove(filter);
	}

	/**
	 * Not synchronized. Keys 1 to 4 would be overwritten by the next save.
	 */
	public final void putBlob(int key, byte[] data) {
		writeRecord(key, data);
	}

	public final void removeByNotificationId(int key) {
		remove(key);
	}

	/**
	 * True when a bought single issue, a subscription, trial or coupon range, or a print
	 * subscription still in force covers the issue.
	 */
	public final synchronized boolean isAvailable(Issue issue) {
		return !coveringIds(issue).isEmpty();
	}

	/**
	 * Caller holds the lock. Several purchases may match, listed as pages, then ranges, then print
	 * subscriptions.
	 */
	private List<String> coveringIds(Issue issue) {
		List<String> ids = new ArrayList<String>();
		for (OneTimePurchase p : pages) {
			// Single issues match by issue id alone, whatever the group.
			if (p.getQuantity() == issue.getIssueId()) {
				ids.add(p.getProductId());
			}
		}
		for (SubscriptionPurchase p : entries) {
			// Ranges are checked against the issue's release date, not today.
			if (p.getDbId() == issue.getPublicationId() && p.isActiveOn(issue.getReleaseDate())) {
				ids.add(p.getProductId());
			}
		}
		for (ExpiringPurchase p : expiring) {
			// Print subscriptions count while not expired now, whatever the issue's date.
			if (p.getDbId() == issue.getPublicationId() && !p.isExpired()) {
				ids.add(p.getProductId());
			}
		}
		return ids;
	}

	/**
	 * Open when the store covers the issue or a registered filter (the app's free issues, a cached
	 * item) accepts it.
	 */
	@Override
	public final synchronized boolean accepts(Issue issue) {
		if (isAvailable(issue)) {
			return true;
		}
		// Filters are asked only when no purchase covers the issue. The first filter that accepts
		// ends the search.
		for (ItemFilter filter : listeners) {
			if (filter.accepts(issue)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The product ids that open the issue: those of the covering purchases, then the filters'.
	 */
	@Override
	public final synchronized String[] getIds(Issue issue) {
		List<String> ids = coveringIds(issue);
		for (ItemFilter filter : listeners) {
			String[] more = filter.getIds(issue);
			// A filter may return null for no ids.
			if (more != null) {
				Collections.addAll(ids, more);
			}
		}
		return ids.toArray(new String[ids.size()]);
	}

	/**
	 * True when the group has a subscription running at the date or a print subscription within
	 * its window.
	 */
	public final synchronized boolean hasItem(ProductGroup group, Date date) {
		if (getEntry(group, date) != null) {
			return true;
		}
		for (ExpiringPurchase p : expiring) {
			// Here print subscriptions count by their window at the date, not by expiry now as in
			// coveringIds.
			if (p.getDbId() == group.getId() && p.isWithinWindow(date)) {
				return true;
			}
		}
		return false;
	}

	public final synchronized void addPendingId(Issue issue) {
		pendingIds.add(issue.getIssueId());
	}

	public final synchronized boolean containsPurchase(String productId) {
		// Checks all purchases, confirmed or not, in force or not.
		for (StorePurchase p : getPurchases()) {
			if (p.getProductId().equals(productId)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * A single issue bought; the same issue and product already stored gives the stored one.
	 */
	public final synchronized OneTimePurchase addPage(Issue issue, Product product, String txId, String title, String price, String currency, String description) {
		return putPage(issue.getPublicationId(), issue.getIssueId(), issue.getReleaseDate(), product.getProductId(), txId, title, price, currency, description);
	}

	public final OneTimePurchase savePage(Issue issue, Product product, String txId, String title, String price) {
		return addPage(issue, product, txId, title, price, null, null);
	}

	public final OneTimePurchase putPage(ProductGroup group, int issueId, Date date, String productId, String txId, String title, String price) {
		return putPage(group.getId(), issueId, date, productId, txId, title, price, null, null);
	}

	private synchronized OneTimePurchase putPage(int groupId, int issueId, Date date, String productId, String txId, String title, String price, String currency, String description) {
		// The duplicate check ignores group, date and transaction. The same issue id and product
		// id return the stored page unchanged.
		for (OneTimePurchase p : pages) {
			if (p.getQuantity() == issueId && p.getProductId().equals(productId)) {
				return p;
			}
		}
		OneTimePurchase page = new OneTimePurchase(groupId, issueId, date, productId, txId, title, price, currency, description);
		pages.add(page);
		return page;
	}

	/**
	 * A dated range (subscription, trial, coupon) of the product in the group; the same range
	 * already stored gives the stored one.
	 */
	public final SubscriptionPurchase addEntry(ProductGroup group, Product product, Date start, Date end, String txId, String title, String price, String currency, String description) {
		return putRange(group.getId(), product.getProductId(), product.getSubscriptionPeriod(), start, end, txId, title, price, currency, description);
	}

	private synchronized SubscriptionPurchase putRange(int groupId, String productId, int days, Date start, Date end, String txId, String title, String price, String currency, String description) {
		// end must not be null. A stored range with a null end never matches, so adding it again
		// stores a second entry.
		for (SubscriptionPurchase p : entries) {
			if (p.getDbId() == groupId && p.getProductId().equals(productId)
					&& p.getDate().equals(start) && end.equals(p.getEndDate())) {
				return p;
			}
		}
		SubscriptionPurchase entry = new SubscriptionPurchase(groupId, productId, days, start, end, txId, title, price, currency, description);
		entries.add(entry);
		return entry;
	}

	public final SubscriptionPurchase putEntry(ProductGroup group, Product product, Date start, Date end, String txId, String title, String price) {
		return addEntry(group, product, start, end, txId, title, price, null, null);
	}

	/**
	 * A store subscription of the group; the transaction id stands for its product id.
	 */
	public final SubscriptionPurchase addAbo(ProductGroup group, Date start, Date end, String txId) {
		// The days come from the dates: a 30-day span gives 30.
		return putRange(group.getId(), txId, daysBetween(start, end), start, end, txId, null, null, null, null);
	}

	/**
	 * A cached item of that name, or null.
	 */
	public final CachedItem findItem(String name) {
		// Searches CachedItem.getAll, not this store's records. name must not be null.
		for (CachedItem item : CachedItem.getAll()) {
			if (name.equals(item.name)) {
				return item;
			}
		}
		return null;
	}

	/**
	 * A print subscription of the group found on the server, checked again before it opens issues.
	 */
	public final synchronized ExpiringPurchase putItem(ProductGroup group, String productId, String sapId, Date date) {
		// No duplicate check: adding the same product again stores a second entry.
		ExpiringPurchase item = new ExpiringPurchase(group.getId(), 0, productId, sapId, date);
		expiring.add(item);
		return item;
	}

	/**
	 * Purchases not yet confirmed by the server.
	 */
	public final synchronized Vector<StorePurchase> getUnfinished() {
		Vector<StorePurchase> result = new Vector<StorePurchase>();
		for (StorePurchase p : getPurchases()) {
			if (!p.isConsumed()) {
				result.add(p);
			}
		}
		return result;
	}

	public final List<ExpiringPurchase> getExpiringPurchases() {
		return expiring;
	}

	public final List<CachedItem> getItems() {
		return CachedItem.getAll();
	}

	public final synchronized List<OneTimePurchase> getIssues() {
		return new ArrayList<OneTimePurchase>(pages);
	}

	/**
	 * The purchases made with a coupon code.
	 */
	public final synchronized List<StorePurchase> getCoupons() {
		List<StorePurchase> result = new ArrayList<StorePurchase>();
		for (StorePurchase p : getPurchases()) {
			// Read from the live AppConfig instance, so the prefix must be set first.
			if (p.getProductId().startsWith(AppConfig.instance.couponPrefix)) {
				result.add(p);
			}
		}
		return result;
	}

	public final synchronized List<StorePurchase> getPurchases() {
		List<StorePurchase> result = new ArrayList<StorePurchase>();
		result.addAll(pages);
		result.addAll(entries);
		result.addAll(expiring);
		return result;
	}

	/**
	 * The purchases in force at the date: single issues, ranges running then and print
	 * subscriptions not expired.
	 */
	public final synchronized List<StorePurchase> getPurchases(Date date) {
		// Single issues are always included. Only ranges and print subscriptions are filtered.
		List<StorePurchase> result = new ArrayList<StorePurchase>(pages);
		for (SubscriptionPurchase p : entries) {
			if (p.isActiveOn(date)) {
				result.add(p);
			}
		}
		for (ExpiringPurchase p : expiring) {
			if (!p.isExpired()) {
				result.add(p);
			}
		}
		return result;
	}

	/**
	 * Ids of the issues downloaded while their purchase was pending.
	 */
	public final synchronized List<Integer> getDownloads() {
		return new ArrayList<Integer>(pendingIds);
	}

	/**
	 * The group's range running at the date that ends last, or null.
	 */
	public final synchronized SubscriptionPurchase getEntry(ProductGroup group, Date date) {
		SubscriptionPurchase result = null;
		for (SubscriptionPurchase p : entries) {
			if (p.getDbId() == group.getId() && p.isActiveOn(date)
					&& (result == null || result.getEndDate() != null && (p.getEndDate() == null || p.getEndDate().after(result.getEndDate())))) {
				result = p;
			}
		}
		return result;
	}

	/**
	 * The group's single issues bought, in the comparator's order; without includePending only
	 * those the server confirmed.
	 */
	public final synchronized List<OneTimePurchase> getVisiblePages(ProductGroup group, boolean includePending, Comparator<OneTimePurchase> order) {
		List<OneTimePurchase> result = new ArrayList<OneTimePurchase>();
		for (OneTimePurchase p : pages) {
			// isConsumed marks server confirmation, as getUnfinished also reads it.
			if (p.getDbId() == group.getId() && (includePending || p.isConsumed())) {
				result.add(p);
			}
		}
		if (order != null) {
			// A null order keeps storage order.
			Collections.sort(result, order);
		}
		return result;
	}

	/**
	 * Pending ids stay. Nothing is written until save.
	 */
	public final synchronized void clearPurchases() {
		pages.clear();
		entries.clear();
		expiring.clear();
	}

	/**
	 * Drops print subscriptions that expired or whose group the catalog no longer has.
	 */
	public final synchronized boolean pruneItems(InitResult state) {
		Catalog catalog = state == null ? null : state.getPdfPlaces();
		boolean changed = false;
		// Walks backwards, so removing at i does not shift entries still to visit.
		for (int i = expiring.size() - 1; i >= 0; i--) {
			ExpiringPurchase p = expiring.get(i);
			// Without a state or a catalog, only expired entries are dropped.
			if (p.isExpired() || catalog != null && catalog.getGroupById(p.getDbId()) == null) {
				expiring.remove(i);
				changed = true;
			}
		}
		return changed;
	}

	/**
	 * Applies a new init state: prunes what it no longer holds and saves.
	 */
	public final synchronized boolean update(InitResult state) {
		// save runs even when nothing was pruned. The result is save's.
		pruneItems(state);
		return save();
	}

	/**
	 * Forgets the pending marks of deleted issues; their purchases stay.
	 */
	public final synchronized void removeIssues(Collection<Issue> issues) {
		for (Issue issue : issues) {
			// Ids not marked are ignored. Nothing is saved here.
			pendingIds.remove(issue.getIssueId());
		}
	}
}
