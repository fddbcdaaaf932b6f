/*
 * Carries one cloud failure as the data of an evCloudManagerError event: a numeric code, a scope
 * or type label, a message, the cause and, for sync or download failures, the SyncTask or
 * CloudFile involved. The static helpers build and post it in one step with code 1 for raw
 * exceptions, 2 for scoped messages and 3 for a sync summary; CloudFile and CloudManager construct
 * it directly with codes 5 and 6.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.events.EventBus;

import java.util.List;

/**
 * Description:
 * Error event for local and remote failures
 * <p/>
 */
public final class CloudError {

	public CloudError(final CloudManager manager, final int code, final String scope, final String message, final Throwable e, final SyncTask syncResult, final CloudFile file) {
		this.manager = manager;
		this.code = code;
		this.type = scope;
		this.message = message;
		this.cause = e;
		this.syncResult = syncResult;
		this.file = file;
	}

	public static void sendSyncError(final CloudManager manager, final SyncTask task, final List<CloudError> errors) {
		final CloudError error = new CloudError(manager, 3, "sync error", "check sub errors for details", null, task, null);
		// The per-item errors go in after construction because the constructor takes no list.
		error.subErrors = errors;

		EventBus.post("evCloudManagerError", error);
	}

	public static void sendErrorMessage(final CloudManager manager, final String scope, final String message, final Throwable e) {
		final CloudError error = new CloudError(manager, 2, scope, message, e, null, null);
		EventBus.post("evCloudManagerError", error);
	}

	public static void sendException(final CloudManager manager, final Throwable e) {
		// The exception's class name fills the type label, and getMessage may be null.
		final CloudError error = new CloudError(manager, 1, e.getClass().getName(), e.getMessage(), e, null, null);
		EventBus.post("evCloudManagerError", error);
	}

	private CloudManager manager;
	private int code;
	private String type;
	private String message;
	private Throwable cause;
	private List<CloudError> subErrors;

	private SyncTask syncResult;
	private CloudFile file;

}
