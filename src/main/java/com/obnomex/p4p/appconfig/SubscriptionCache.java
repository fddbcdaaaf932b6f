/*
 * Keeps the user's stored issues, which addSubscription inserts newest release first, along with
 * id sets for membership, pending and hidden issues and a list of EditionDownload entitlements.
 * save and load persist these as four numbered records in the inherited record store (1 issues, 2
 * hidden ids, 3 pending ids, 4 entitlements) around the base save and load. ensureLoaded must run
 * first, since it creates the issue list. getGroups pairs issues sharing an id into IssueChanges
 * and stores the result in groupCache, which each change to the list clears.
 */
package com.obnomex.p4p.appconfig;

import com.obnomex.p4p.App;
import com.obnomex.util.SecureSettings;
import com.obnomex.util.download.ZipDirectory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public final class SubscriptionCache extends SecureSettings {
	/**
	 * Null until ensureLoaded; load, save and the lookups use it directly.
	 */
	private Vector<Issue> subscriptions = null;
	/**
	 * Mirror of the ids in subscriptions, letting contains, containsId and getSubscription answer
	 * without scanning the list.
	 */
	private HashSet<Integer> activeIds = new HashSet<Integer>();
	private HashSet<Integer> hiddenIds = new HashSet<Integer>();
	private HashSet<Integer> pendingIds = new HashSet<Integer>();
	/**
	 * Entries pending upload survive removeEntitlements and are what getEntitlements returns.
	 */
	private ArrayList<EditionDownload> entitlements = new ArrayList<EditionDownload>();
	private Hashtable<Integer, List<IssueChanges>> groupCache = new Hashtable<Integer, List<IssueChanges>>();

	public SubscriptionCache(String name, byte[] defaultContent) {
		super(name, defaultContent);
    }

	/**
	 * Sorts the caller's list in place with Issue.idOrder, then pairs neighbours sharing an issue
	 * id into one IssueChanges and wraps every other entry alone. At most two are paired, so ids
	 * 5, 5, 5 give pair(5,5) then single(5), and 5, 7, 7 give single(5) then pair(7,7).
	 */
	private static List<IssueChanges> groupSubscriptions(List<Issue> subscriptionsCopy) {
		Collections.sort(subscriptionsCopy, Issue.idOrder);
		Vector<IssueChanges> result = new Vector<>();
		Iterator<Issue> it = subscriptionsCopy.iterator();
		Issue active = it.hasNext() ? it.next() : null;
		while (it.hasNext()) {
			Issue candidate = it.next();
			// adjacent entries with the same issue id are paired
			if (active.getIssueId() == candidate.getIssueId()) {
				result.add(new IssueChanges(active, candidate));
				active = it.hasNext() ? it.next() : null;
			} else {
				result.add(new IssueChanges(active));
				active = candidate;
			}
		}
		if (active != null) {
			result.add(new IssueChanges(active));
		}
		return result;
	}

	/**
	 * Matching uses EditionDownload.matchesIssue, unlike findEntitlement, which compares ids and
	 * requires no download date.
	 */
	private synchronized void removeEntitlements(Issue issue) {
		for (Iterator<EditionDownload> iterator = entitlements.iterator(); iterator.hasNext(); ) {
			EditionDownload ent = iterator.next();
			if (ent.matchesIssue(issue) && !ent.isPendingUpload()) {
				iterator.remove();
			}
		}
	}

    private synchronized EditionDownload findEntitlement(Issue issue) {
		final Iterator<EditionDownload> iterator = entitlements.iterator();
		while (iterator.hasNext()) {
			final EditionDownload ent = iterator.next();
			if (ent.getDocumentId() == issue.getIssueId()
					&& ent.getPublicationIdValue() == issue.getPublicationId()
					&& ent.hasNoDownloadDate()) {
				return ent;
			}
		}
		return null;
	}

    /**
     * Returns the issue's index in subscriptions. A known id is found by linear scan and replaced
     * only when update is true; a new issue is inserted but not saved here.
     */
    public final synchronized int addSubscription(Issue issue, boolean update) {
		clearGroupCache();
		int index = 0;
		if (activeIds.contains(issue.getIssueId())) {
			while (index < subscriptions.size()) {
				if (subscriptions.get(index).getIssueId() == issue.getIssueId()) {
					if (update) {
						subscriptions.setElementAt(issue, index);
					}
					return index;
				}
				index++;
			}
		}
        // Skips entries released later, which keeps the list newest first and puts a new issue
        // before others of the same date. With release times 30, 20, 10, a new issue at 20 lands
        // at index 1.
        while (index < subscriptions.size() && issue.getReleaseDate().before(subscriptions.get(index).getReleaseDate())) {
        	index++;
        }
		subscriptions.insertElementAt(issue, index);
		activeIds.add(issue.getIssueId());
		pendingIds.remove(issue.getIssueId());
		return index;
    }

	/**
	 * Reuses an undated entitlement for the issue or adds a new one with the target files; nothing
	 * is saved here.
	 */
	public final synchronized EditionDownload getOrCreateEntitlement(Issue issue, String[] targetFiles) {
		EditionDownload result = findEntitlement(issue);
		if (result == null) {
			result = new EditionDownload(issue, targetFiles);
			entitlements.add(result);
		}
		return result;
	}

	/**
	 * Building a fresh combined list means the in-place sort in groupSubscriptions leaves
	 * subscriptions untouched.
	 */
	public final synchronized List<IssueChanges> getGroups(List<Issue> temporaryEntries, boolean includeExpending, ItemFilter filter) {
		final List<IssueChanges> result;
		if (groupCache.contains(-1)) {
			result = groupCache.get(-1);
		} else {
			final Vector<Issue> combined = new Vector<Issue>();
			if (filter == null) {
				combined.addAll(subscriptions);
				combined.addAll(temporaryEntries);
			} else {
				for (Issue current : subscriptions) {
					if (filter.accepts(current)) {
						combined.add(current);
					}
				}
				for (Issue temp : temporaryEntries) {
					if (filter.accepts(temp)) {
						combined.add(temp);
					}
				}
			}
			result = groupSubscriptions(combined);
			groupCache.put(-1, result);
		}
		return result;
    }

	/**
	 * Adds the ids, or removes them when isDownloaded is true; nothing is saved until a later
	 * save.
	 */
	public final void setPending(Collection<Issue> pending, boolean isDownloaded) {
		for (Issue current : pending) {
			if (isDownloaded) {
				pendingIds.remove(current.getIssueId());
			} else {
				pendingIds.add(current.getIssueId());
			}
		}
    }

    /**
     * Saves only when some id was cleared, so an already empty set causes no write.
     */
    public final void clearPending(boolean all) {
    	boolean dirty = !pendingIds.isEmpty();
		pendingIds.clear();
    	if (dirty) {
    		save();
    	}
    }

    public final synchronized boolean containsId(int issueId) {
        return activeIds.contains(issueId);
    }

	public final synchronized boolean contains(Issue issue) {
		return activeIds.contains(issue.getIssueId());
	}

	/**
	 * An empty collection returns false without saving. Otherwise each issue loses its id, its
	 * first matching list entry and its entitlements not pending upload, and the result of save is
	 * returned.
	 */
	public final synchronized boolean removeSubscriptions(Collection<Issue> outdated) {
    	if (outdated.isEmpty()) {
    		return false;
    	}
        clearGroupCache();

		for (Issue current : outdated) {
    		final int issueId = current.getIssueId();
    		activeIds.remove(issueId);
    		for (Iterator<Issue> iterator = subscriptions.iterator(); iterator.hasNext();) {
				if (iterator.next().getIssueId() == issueId) {
					iterator.remove();
					break;
				}
			}
    		removeEntitlements(current);
        }

    	return save();
    }

	@Override
	public final synchronized boolean load() {
		boolean fullSuccess = true;
		if (super.load()) { // load subscriptions as well
			clearGroupCache();
			subscriptions.clear();
			hiddenIds.clear();
			entitlements.clear();

			try { // entitlements
				final byte[] data = readRecord(4);
				final DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
				final int count = input.readInt();

				for (int i = 0; i < count; i++) {
					final EditionDownload ent = new EditionDownload(input);
					entitlements.add(ent);
				}
			} catch (Throwable e) {}

			try { // load hidden subscriptions
				final byte[] data = readRecord(2);
				final DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
				final int count = input.readInt();
				for (int i = 0; i < count; i++) {
					final int issueId = input.readInt();
					hiddenIds.add(issueId);
				}
			} catch (Throwable e) {}

			try { // pending downloads
				final byte[] data = readRecord(3);
				final DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
				final int count = input.readInt();
				for (int i = 0; i < count; i++) {
					final int issueId = input.readInt();
					pendingIds.add(issueId);
				}
			} catch (Throwable e) {}

			final byte[] data = readRecord(1);
			if (data != null) {
				final DataInputStream input = new DataInputStream(new ByteArrayInputStream(data));
				try {
					final int count = input.readInt();
					for (int i = 0; i < count; i++) {

						final Issue issue = Issue.readIssue(input);
						subscriptions.add(issue);
						activeIds.add(issue.getIssueId());
					}
				} catch (Throwable e) {
					fullSuccess = false;
				}
			}
		} else {
			fullSuccess = false;
		}
		return fullSuccess;
	}

	public final synchronized Issue getSubscription(int issueId) {
		if (activeIds.contains(issueId)) {
			for (int i = 0; i < subscriptions.size(); i++) {
				if (subscriptions.get(i).getIssueId() == issueId) {
					final Issue result = (Issue) subscriptions.get(i);
					return result;
				}
			}
		}
    	return null;
    }

	/**
	 * Once contains is true, the id and entitlements are dropped, but the save and the true result
	 * happen only if a list entry has the same id.
	 */
	public final synchronized boolean removeSubscription(Issue issue) {
		if (contains(issue)) {
			removeEntitlements(issue);
			clearGroupCache();
			activeIds.remove(issue.getIssueId());
			for (int i = 0; i < subscriptions.size(); i++) {
				if (subscriptions.get(i).getIssueId() == issue.getIssueId()) {
					subscriptions.removeElementAt(i);
					save();
					return true;
				}
			}
		}
		return false;
	}

	@Override
	public final synchronized boolean save() {
		try {
			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(byteBuffer);
			output.writeInt(entitlements.size());
			for (EditionDownload item : entitlements) {
				// Entitlements already uploaded are left out of the record.
				if (!item.isUploaded()) {
					item.writeTo(output);
				}
			}
			writeRecord(4, byteBuffer.toByteArray());
		} catch (Throwable e) {}

		try {
			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(byteBuffer);
			output.writeInt(hiddenIds.size());
			for (Integer item : hiddenIds) {
				output.writeInt(item);
			}
			writeRecord(2, byteBuffer.toByteArray());
		} catch (Throwable e) {}

		try {
			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(byteBuffer);
			output.writeInt(pendingIds.size());
			for (Integer item : pendingIds) {
				output.writeInt(item);
			}
			writeRecord(3, byteBuffer.toByteArray());
		} catch (Throwable e) {}

		try {
			ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
			DataOutputStream output = new DataOutputStream(byteBuffer);
			output.writeInt(subscriptions.size());
			for (int i = 0; i < subscriptions.size(); i++) {
				Issue item = subscriptions.get(i);
				item.writeSummary(output);
			}
			writeRecord(1, byteBuffer.toByteArray());
		} catch (Throwable e) {
			return false;
		}

		return super.save();
    }

	/**
	 * Creates the list and loads once; later calls do nothing, even after a failed load.
	 */
	public final synchronized void ensureLoaded() {
		if (subscriptions == null) {
			subscriptions = new Vector<Issue>();
			load();
		}
    }

	/**
	 * Deletes the downloaded files of the issues; with keepFiles they stay.
	 */
	public final void deleteFiles(Collection<Issue> issues, boolean keepFiles) {
		if (!keepFiles) {
			for (Issue issue : issues) {
				App.createDownloadTask(issue).delete();
			}
		}
	}

	/**
	 * Starts the download of the newest stored issue whose files are not complete (state 3);
	 * false when there is none or it has not finished yet.
	 */
	public final synchronized boolean downloadNext() {
		for (int i = 0; i < subscriptions.size(); i++) {
			Issue issue = subscriptions.get(i);
			ZipDirectory dir = App.createDownloadTask(issue);
			if (dir.getState() != 3) {
				return App.getInstance().downloadIssue(issue);
			}
		}
		return false;
	}

	public final synchronized void clearGroupCache() {
		groupCache.clear();
    }

	/**
	 * Returns a new list with only the entitlements pending upload; changing it doesn't affect the
	 * cache.
	 */
	public final synchronized List<EditionDownload> getEntitlements() {
		final ArrayList<EditionDownload> result = new ArrayList<EditionDownload>();
		for (EditionDownload current : entitlements) {
			if (current.isPendingUpload()) {
				result.add(current);
			}
		}
		return result;
	}
}
