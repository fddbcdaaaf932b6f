/*
 * Merges a server copy and a client copy of one issue and records what differs. The copy with the
 * later pdfUpdate supplies the base fields; when the dates are equal, the server copy is used only
 * if it has release text. Each media timestamp then takes the later of its two values, with
 * mediaSize following mediaUpdate, and any difference sets changed.
 */
package com.obnomex.p4p.appconfig;

public final class IssueChanges extends Issue {


	protected boolean releaseDateChanged = false;
	protected boolean pdfChanged = false;
	protected boolean mediaChanged = false;
	protected boolean changed = false;

	public IssueChanges(Issue source) {
		// A plain copy, with every change flag left false.
		copyFrom(source);
	}

	public IssueChanges(Issue server, Issue client) {
		long diff = server.pdfUpdate.getTime() - client.pdfUpdate.getTime();
		if (diff != 0) {
			changed = true;
			releaseDateChanged = true;
			if (diff > 0) {
				copyFrom(server);
			} else {
				copyFrom(client);
			}
		} else if (server.releaseDateFull != null) {
			copyFrom(server);
		} else {
			copyFrom(client);
		}

		diff = server.mediaJsonUpdate.getTime() - client.mediaJsonUpdate.getTime();
		if (diff != 0) {
			changed = true;
			mediaChanged = true;
			if (diff > 0) {
				mediaJsonUpdate = server.mediaJsonUpdate;
			} else {
				mediaJsonUpdate = client.mediaJsonUpdate;
			}
		}

		diff = server.mediaUpdate.getTime() - client.mediaUpdate.getTime();
		if (diff != 0) {
			changed = true;
			mediaChanged = true;
			if (diff > 0) {
				mediaUpdate = server.mediaUpdate;
				mediaSize = server.mediaSize;
			} else {
				mediaUpdate = client.mediaUpdate;
				mediaSize = client.mediaSize;
			}
		}
	}

	public final boolean hasChanges() {
		return changed;
	}

}
