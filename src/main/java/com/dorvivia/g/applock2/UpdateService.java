/*
 * Runs an update check with no alert each time the service is started, using the activity last
 * handed to SetAct. onBind returns null, so the service can be started but not bound.
 */
package com.dorvivia.g.applock2;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.dorvivia.cr.download.UpdateVersion;

/**
 * 解锁后自动检查新版本的服务，检查由UpdateVersion完成，完成后由其停止本服务
 */
public class UpdateService extends Service {
	private static Activity act;

	public static void SetAct(Activity activity) {
		act = activity;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		new UpdateVersion(act, MainInterface.class).StartUpdate(
				UpdateVersion.ALERT_NONE, false);
	}
}
