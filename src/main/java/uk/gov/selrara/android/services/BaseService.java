/*
 * Sends every service start to one abstract hook, so subclasses implement handleStartCommand
 * instead of the platform callback. Binding is refused by returning no binder.
 */
package uk.gov.selrara.android.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Base for the started (not bound) services. Every start is handed to handleStartCommand.
 */
public abstract class BaseService extends Service {

	/**
	 * Final, so every start reaches handleStartCommand and its return value becomes the restart
	 * mode.
	 */
	@Override
	public final int onStartCommand(Intent intent, int flags, int startId) {
		return handleStartCommand(intent, flags, startId);
	}

	/**
	 * @return the restart mode, as for onStartCommand
	 */
	protected abstract int handleStartCommand(Intent intent, int flags, int startId);

	/**
	 * These services are only started, never bound.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
