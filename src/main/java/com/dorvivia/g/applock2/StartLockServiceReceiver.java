/*
 * Starts LockService after boot or on a close-system-dialogs broadcast unless the autolock
 * preference is false; after boot it also calls LockUtils.initUpateNotification when
 * plugins_update_notification is on.
 */
package com.dorvivia.g.applock2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.dorvivia.cr.utils.LockUtils;

public class StartLockServiceReceiver extends BroadcastReceiver {

	public void onReceive(Context context, Intent intent) {

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(context);

		// Both preferences default to true, so a device with no saved settings starts the service
		// and, at boot, the notification step.
		boolean autolock = settings.getBoolean("autolock", true);

		if (autolock) {

			String action = intent.getAction();
			if (Intent.ACTION_BOOT_COMPLETED.equals(action)
					|| Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {

				Intent serviceIntent = new Intent(context, LockService.class);
				serviceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startService(serviceIntent);
				
				if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {

					boolean isUpgradeNotityOpen = settings
							.getBoolean("plugins_update_notification",true);
					if (isUpgradeNotityOpen) {
						LockUtils.initUpateNotification(context);
					}
				}
			}
		}
	}
}
