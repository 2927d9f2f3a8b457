/*
 * Runs as a started service that checks plugins on a background thread and posts a notification
 * about new or updatable plugins. onStart reads plugins_update_notification and, if it is on,
 * starts ShowUpgradeNotificationThread with a Handler; otherwise the service stops at once. The
 * thread builds the message text from PluginsManager and PluginsContentProvider results, notifies
 * under a fixed id, and then messages the handler, which stops the service on any message it
 * receives.
 */
package com.dorvivia.g.applock2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;

import com.dorvivia.cr.bean.PluginBean;
import com.dorvivia.cr.plugs.PluginsContentProvider;
import com.dorvivia.cr.plugs.PluginsManager;
import com.dorvivia.cr.utils.LogUtils;

import java.util.List;

public class UpgradeNotificationExecutor extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	/**
	 * The failure code and the notification id share the value 1002 but are used apart: one as a
	 * Handler message code, the other as the NotificationManager id.
	 */
	public static final int WHAT_SHOW_UPGRADE_NOTIFICATION_SUCCESS = 1001;
	public static final int WHAT_SHOW_UPGRADE_NOTIFICATION_FAILURE = 1002;
	public static final int UPGRADE_NOTIFICATION_ID = 1002;
	private UpgradeNotificationHandler callback;

	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		LogUtils.out(this, "UpgradeNotificationExecutor.onStart()");
		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(this);

		boolean isUpgradenotityopen = settings.getBoolean(
				"plugins_update_notification", true);

		if (isUpgradenotityopen) {
			// The handler is created on the thread running onStart, the service's main thread, so
			// stopSelf runs there rather than on the worker thread.
			callback = new UpgradeNotificationHandler();
			new ShowUpgradeNotificationThread(this, callback).start();

		} else {
			this.stopSelf();
		}
	}

	public static class ShowUpgradeNotificationThread extends Thread {
		private Context context;
		private Handler callback;

		public ShowUpgradeNotificationThread(Context context, Handler callback) {
			this.context = context;
			this.callback = callback;
		}

		public void run() {
			super.run();
			PluginsManager plugsManager = new PluginsManager(context);
			try {
				LogUtils.out(this, "loadAllPlugins.");
				List<PluginBean> installedPlugins = plugsManager
						.loadAllPlugins(true);
				// With no installed plugins nothing is shown, but the success message still stops
				// the service.
				if (installedPlugins != null && installedPlugins.size() > 0) {
					
					LogUtils.out(this, "sycnPlugins.");
					plugsManager.sycnPlugins(installedPlugins);

					StringBuilder messageSb = new StringBuilder();
					int newplugscount =0;
					List<PluginBean> newPlugins = plugsManager
							.getNewPlugins(installedPlugins);
					newplugscount = newPlugins.size();
					if (newPlugins != null && newplugscount > 0) {
						messageSb.append(context
								.getString(R.string.update_info5));
						// Joins new plugin names with commas after the update_info5 prefix; for
						// names A and B this gives the prefix followed by A,B.
						for (int i = 0; i < newplugscount; i++) {
							messageSb.append(newPlugins.get(i).getAppName());
							if (i < newplugscount - 1) {
								messageSb.append(",");
							}
						}
					}

					PluginsContentProvider plugsContentProvider = new PluginsContentProvider(
							context);
					int updatableNum = plugsContentProvider
							.loadAllUpdatablePlugsCount();
					if(updatableNum>0){

						// Adds " & " only when new plugins were already listed, so with 2 new and
						// 3 updatable the text reads prefix, names, " & ", update_info2, " [3] ",
						// update_info3.
						if(newplugscount>0)messageSb.append(" & ");
						messageSb.append(context
								.getString(R.string.update_info2));

						if (updatableNum > 0) {
							messageSb.append(" [");
							messageSb.append(updatableNum);
							messageSb.append("] ");
							messageSb.append(context
									.getString(R.string.update_info3));
						}
					}

					LogUtils.out(this, "new plugins:" + newplugscount
							+ " & " + "updatable:" + updatableNum);
					LogUtils.out(this, "nitification message:" + messageSb.toString());

					// Posts only when there is something to report; the fixed id means a later
					// post replaces the previous one.
					if ((newplugscount > 0) || (updatableNum > 0)) {
						Notification notification = new Notification(
								R.drawable.menu_updata, context
										.getString(R.string.app_name),
								System.currentTimeMillis());
						// Auto-cancel removes the notification when the user taps it, which opens
						// PluginsActivity marked as started from the notification.
						notification.flags = Notification.FLAG_AUTO_CANCEL;
						Intent intent = new Intent();
						intent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
						intent.putExtra("start_from", PluginsActivity.EXTRA_START_FROM_NOTIFICATION);
						intent.setClass(context, PluginsActivity.class);
						PendingIntent contentIntent = PendingIntent
								.getActivity(context, 0, intent,
										PendingIntent.FLAG_UPDATE_CURRENT);
						notification.setLatestEventInfo(
								context,
								context.getString(R.string.update_info1),
								messageSb.toString(), contentIntent);
						NotificationManager notificationManager = (NotificationManager) context
								.getSystemService(Context.NOTIFICATION_SERVICE);
						notificationManager.notify(UPGRADE_NOTIFICATION_ID,
								notification);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				// The handler treats every message the same, so the service also stops after an
				// error.
				if (callback != null) {
					callback.sendEmptyMessage(WHAT_SHOW_UPGRADE_NOTIFICATION_FAILURE);
				}
			}

			if (callback != null) {
				callback.sendEmptyMessage(WHAT_SHOW_UPGRADE_NOTIFICATION_SUCCESS);
			}
		}
	}

	private class UpgradeNotificationHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			UpgradeNotificationExecutor.this.stopSelf();
		}
	}

}
