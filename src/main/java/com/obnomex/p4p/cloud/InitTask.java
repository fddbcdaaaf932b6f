/*
 * Loads both local indexes and queues a sync, or on any failure reports it and queues a full sync;
 * either way marks the manager initialized and clears initTask.
 */
package com.obnomex.p4p.cloud;

import com.obnomex.events.EventBus;

final class InitTask implements Runnable {

	final CloudManager manager;

	InitTask(CloudManager manager) {
		this.manager = manager;
	}

	@Override
	public final void run() {
		try {
			manager.loadKeyValues();
			manager.loadFiles();
			manager.sync();
		} catch (final Throwable e) {
			CloudError.sendException(manager, e);
			manager.fullSync();
		}
		manager.initialized = true;
		EventBus.post("evCloudManagerInitialized", manager);
		manager.initTask = null;
	}
}
