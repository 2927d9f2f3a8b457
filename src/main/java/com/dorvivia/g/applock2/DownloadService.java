/*
 * Downloads plugin APK files in the background and then offers to install them, showing progress
 * and results as notifications. A start intent checks storage and network, builds one
 * DownloadHandler and one SiteFileFetch per file name, and records the fetch in the downloads map.
 * The handler turns numeric message codes into notification updates, database status changes,
 * cleanup of partial files and callbacks to the application's handler. Tapping a progress
 * notification sends an install intent back to this same service. After every outcome the service
 * stops itself only once no remaining fetch is unfinished.
 */
package com.dorvivia.g.applock2;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.webkit.MimeTypeMap;
import android.widget.RemoteViews;
import android.widget.Toast;

import com.dorvivia.cr.bean.SiteInfoBean;
import com.dorvivia.cr.plugs.PluginsContentProvider;
import com.dorvivia.cr.plugs.PluginsContentProvider.PlugsDataBaseHelper;
import com.dorvivia.cr.utils.LogUtils;
import com.dorvivia.cr.utils.SiteFileFetch;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class DownloadService extends Service {
	public static final String EXTRA_URL = "url";
	public static final String EXTRA_APP_NAME = "app_name";
	public static final String EXTRA_NOTIFICATION_ID = "notification_id";
	public static final String EXTRA_PLUG_ID = "plug_id";
	public static final String EXTRA_FILENAME = "fileName";
	public static final String EXTRA_FILEPATH = "filePath";
	public static final String EXTRA_ACTION = "action";
	public static final int ACTION_DOWNLOAD_START = 1;
	public static final int ACTION_DOWNLOAD_STOP = 2;
	public static final int ACTION_INSTALL = 3;	
	/**
	 * Passed to SiteInfoBean, so each file is fetched with one thread.
	 */
	private static final int DEFAULT_DOWNLOAD_THREAD = 1;//默认线程数
	/**
	 * These codes are sent to the application's callback handler, not to DownloadHandler.
	 */
	public static final int WHAT_DOWNLOAD_FAILURE = -126;
	public static final int WHAT_DOWNLOAD_SUCCESS = 126;
	public static final int WHAT_INSTALL_SUCCESS = 127;
	/**
	 * Keyed by file name, so a second start for the same file is turned away while the first is
	 * still in the map. Created lazily in doDownload.
	 */
	private Map<String, SiteFileFetch> downloads;
	/**
	 * Registered once, on the first download start, and unregistered in onDestroy.
	 */
	private NetWorkStatusReceiver netWorkStatusReceiver;
	/**
	 * Owns one download's notification and metadata. It is created on the thread that runs
	 * onStart, so its messages are handled there one at a time and in the order they were sent.
	 */
	private class DownloadHandler extends Handler {
		private NotificationManager notificationManager;
		private Notification notification;
		private PendingIntent pendingIntent;
		private int notificationId;
		private RemoteViews remoteViews;
		private int plugId;
		private String filePath;
		private String fileName;
		private String appName;
		private PluginsContentProvider plugsContentProvider;
		public DownloadHandler(int plugId, String filePath, String fileName, String appName) {
			this.plugId = plugId;
			this.filePath = filePath;
			this.fileName = fileName;
			this.appName = appName;
		}
		@Override
		public void handleMessage(Message msg) {
			Context ctx = DownloadService.this;
			switch (msg.what) {
			// Success: if the plugin is not yet installed, it is marked downloaded and not
			// installed, which is the status doInstall accepts.
			case 2:
				if (plugsContentProvider == null) {
					plugsContentProvider = new PluginsContentProvider(ctx);
				}
				if (!plugsContentProvider.isInstalledPlug(plugId)) {
					plugsContentProvider.modifyPlugsUpdatableAndStatus(plugId, PlugsDataBaseHelper.PLUGS_UPDATABLE_DISABLE, PlugsDataBaseHelper.PLUGS_STATUS_DOWNLOADED_UNINSTALL);					
				}
				
				remoteViews.setImageViewResource(R.id.status_image, R.drawable.download_success);
				notification.icon = R.drawable.download_success;
				// Replacing FLAG_NO_CLEAR with auto-cancel lets the user dismiss the finished
				// notification.
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				notification.contentView = remoteViews;
				String content = appName + "," + ctx.getString(R.string.download_success);
				remoteViews.setTextViewText(R.id.downloadFileName, content);
				notificationManager.notify(notificationId, notification);
				
				// The entry is removed before stopSelfService so that this finished fetch is no
				// longer counted when deciding whether to stop.
				downloads.remove(fileName);
				callbackActivity(WHAT_DOWNLOAD_SUCCESS);
				stopSelfService();
				break;
			// Progress update: the value is read from the "progress" key and drawn against a
			// maximum of 100. It is skipped while remoteViews is still null, before message 7 has
			// built the view.
			case 5:
				Bundle b = msg.getData();
				int progress = b.getInt("progress");
				if(remoteViews != null) {
					remoteViews.setProgressBar(R.id.downloadProgressBar, 100, progress, false);
					notification.contentView = remoteViews;
					notification.contentIntent = pendingIntent;
					notificationManager.notify(notificationId, notification);
				}
				break;
			// Builds the ongoing progress notification. doDownload sends this before starting the
			// fetch, so the view exists before later messages arrive.
			case 7:
				if (notificationManager == null) {
					notificationManager = (NotificationManager) DownloadService.this.getSystemService(Context.NOTIFICATION_SERVICE);
				}
				// The current time truncated to int serves both as the notification id and as the
				// PendingIntent request code, so concurrent downloads get separate notifications
				// and separate install intents.
				notificationId = (int) System.currentTimeMillis();
				notification = new Notification();
				notification.icon = R.drawable.download;
				notification.when = System.currentTimeMillis();
				// FLAG_NO_CLEAR keeps the notification from being swiped away while the download
				// runs.
				notification.flags = Notification.FLAG_NO_CLEAR;
				
				remoteViews = new RemoteViews(DownloadService.this.getApplication().getPackageName(), R.layout.download_notification_item);
				remoteViews.setTextViewText(R.id.downloadFileName, appName);
				remoteViews.setProgressBar(R.id.downloadProgressBar, 100, 0, false);
				notification.contentView = remoteViews;
				
				// Tapping the notification restarts this service with ACTION_INSTALL and the file
				// details, which doInstall reads back.
				Intent intent = new Intent();
				intent.setClass(ctx, DownloadService.class);
				intent.putExtra(EXTRA_ACTION, ACTION_INSTALL);
				intent.putExtra(EXTRA_FILEPATH, filePath);
				intent.putExtra(EXTRA_FILENAME, fileName);
				intent.putExtra(EXTRA_NOTIFICATION_ID, notificationId);
				intent.putExtra(EXTRA_PLUG_ID, plugId);
				pendingIntent = PendingIntent.getService(ctx, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT);				
				notification.contentIntent = pendingIntent;				
				notificationManager.notify(notificationId, notification);
				break;
			// Failure: the app is told, a toast is shown, and a separate auto-cancel notification
			// opens PluginsActivity, marked as started from a notification.
			case -1: {
				callbackActivity(WHAT_DOWNLOAD_FAILURE);																		
				Toast.makeText(DownloadService.this, R.string.server_busy, Toast.LENGTH_LONG).show();
				if (notificationManager == null) {
					notificationManager = (NotificationManager) DownloadService.this.getSystemService(Context.NOTIFICATION_SERVICE);
				}
				Notification failureNotification = new Notification(R.drawable.download_failure, ctx.getString(R.string.download_fail), System.currentTimeMillis());
				failureNotification.flags = Notification.FLAG_AUTO_CANCEL;
				
				Intent failureIntent = new Intent();
				failureIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				failureIntent.putExtra("start_from", PluginsActivity.EXTRA_START_FROM_NOTIFICATION);
				failureIntent.setClass(ctx, PluginsActivity.class);
				PendingIntent failurePendingIntent = PendingIntent.getActivity(ctx, 0, failureIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				failureNotification.setLatestEventInfo(ctx, ctx.getString(R.string.download_fail),
																					ctx.getString(R.string.server_busy),
																					failurePendingIntent);
				notificationManager.notify((int)System.currentTimeMillis(), failureNotification);
				
				// The partial file and its .info file are deleted, so a retry starts from nothing.
				destoryFile(filePath, fileName);
				downloads.remove(fileName);
				stopSelfService();
				break;
			}
			case -2: {
				callbackActivity(WHAT_DOWNLOAD_FAILURE);
				Toast.makeText(DownloadService.this, R.string.server_busy, Toast.LENGTH_LONG).show();
				if (notificationManager == null) {
					notificationManager = (NotificationManager) DownloadService.this.getSystemService(Context.NOTIFICATION_SERVICE);
				}
				Notification failureNotification = new Notification(R.drawable.download_failure, ctx.getString(R.string.download_fail), System.currentTimeMillis());
				failureNotification.flags = Notification.FLAG_AUTO_CANCEL;
				
				Intent failureIntent = new Intent();
				failureIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				failureIntent.putExtra("start_from", PluginsActivity.EXTRA_START_FROM_NOTIFICATION);
				failureIntent.setClass(ctx, PluginsActivity.class);
				PendingIntent failurePendingIntent = PendingIntent.getActivity(ctx, 0, failureIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				failureNotification.setLatestEventInfo(ctx, ctx.getString(R.string.download_fail),
																					ctx.getString(R.string.server_busy),
																					failurePendingIntent);
				notificationManager.notify((int)System.currentTimeMillis(), failureNotification);
				
				destoryFile(filePath, fileName);
				downloads.remove(fileName);
				stopSelfService();
				break;
			}
			// Like the other failures, but the notification text is the connect-timeout message
			// and the activity intent carries no flags or start_from extra.
			case -3: {
				callbackActivity(WHAT_DOWNLOAD_FAILURE);
				Toast toast = Toast.makeText(DownloadService.this, R.string.server_busy, Toast.LENGTH_LONG);
				toast.show();
				if (notificationManager == null) {
					notificationManager = (NotificationManager) DownloadService.this.getSystemService(Context.NOTIFICATION_SERVICE);
				}
				
				Notification failureNotification = new Notification(R.drawable.download_failure, ctx.getString(R.string.download_fail), System.currentTimeMillis());
				failureNotification.flags = Notification.FLAG_AUTO_CANCEL;
				
				Intent failureIntent = new Intent();
				failureIntent.setClass(ctx, PluginsActivity.class);
				PendingIntent failurePendingIntent = PendingIntent.getActivity(ctx, 0, failureIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				failureNotification.setLatestEventInfo(ctx, ctx.getString(R.string.download_fail),
																					ctx.getString(R.string.connect_timeout),
																					failurePendingIntent);
				
				notificationManager.notify((int)System.currentTimeMillis(), failureNotification);					
				
				destoryFile(filePath, fileName);
				downloads.remove(fileName);
				stopSelfService();
				break;
			}
			// This reuses the progress notification built by message 7, so it needs message 7 to
			// have been handled first. Only the title is reset, and the notification is made
			// dismissable.
			case -10:
				callbackActivity(WHAT_DOWNLOAD_FAILURE);
				remoteViews.setTextViewText(R.id.downloadFileName, appName);
				notification.flags = Notification.FLAG_AUTO_CANCEL;
				notificationManager.notify(notificationId, notification);
				
				destoryFile(filePath, fileName);
				downloads.remove(fileName);
				stopSelfService();
				break;
			// Sent by doNetworkDisable. The progress notification is cancelled and replaced by one
			// saying the network is unavailable.
			case -20: {
				callbackActivity(WHAT_DOWNLOAD_FAILURE);																		
				if (notificationManager == null) {
					notificationManager = (NotificationManager) DownloadService.this.getSystemService(Context.NOTIFICATION_SERVICE);
				}
				notificationManager.cancel(notificationId);
				Notification failureNotification = new Notification(R.drawable.download_failure, ctx.getString(R.string.download_fail), System.currentTimeMillis());
				failureNotification.flags = Notification.FLAG_AUTO_CANCEL;
				
				Intent failureIntent = new Intent();
				failureIntent.setFlags(Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
				failureIntent.putExtra("start_from", PluginsActivity.EXTRA_START_FROM_NOTIFICATION);
				failureIntent.setClass(ctx, PluginsActivity.class);
				PendingIntent failurePendingIntent = PendingIntent.getActivity(ctx, 0, failureIntent, PendingIntent.FLAG_UPDATE_CURRENT);
				failureNotification.setLatestEventInfo(ctx, ctx.getString(R.string.download_fail),
																					ctx.getString(R.string.text_network_unavailable),
																					failurePendingIntent);
				notificationManager.notify((int)System.currentTimeMillis(), failureNotification);
				
				destoryFile(filePath, fileName);
				downloads.remove(fileName);
				stopSelfService();
				break;
			}
			}
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		int action = -1;
		// A null intent throws here. The exception is caught and action stays -1, which matches no
		// case, so nothing is done.
		try {
			action = intent.getIntExtra(EXTRA_ACTION, -1);
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		switch (action) {
		case ACTION_DOWNLOAD_START:
			doDownload(intent, startId);
			// The connectivity receiver is added only when a download starts, so install-only runs
			// never listen for network changes.
			if (netWorkStatusReceiver == null) {
				netWorkStatusReceiver = new NetWorkStatusReceiver();
				IntentFilter intentFilter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
				registerReceiver(netWorkStatusReceiver, intentFilter);
			}
			break;
		case ACTION_INSTALL:
			doInstall(intent, startId);
			break;
		}
	}
	
	/**
	 * Handles the install intent built by DownloadHandler message 7. The path is filePath and
	 * fileName joined directly, so filePath must already end with a separator.
	 */
	private void doInstall(Intent intent, int startId) {
		String filePath = intent.getStringExtra(EXTRA_FILEPATH);
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		int notificationId = intent.getIntExtra(EXTRA_NOTIFICATION_ID, -1);
		int plugId = intent.getIntExtra(EXTRA_PLUG_ID, -1);
		
		// -1 means no id was passed, so there is no notification to cancel.
		if (notificationId != -1) {
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.cancel(notificationId);
		}
		
		PluginsContentProvider plugsContentProvider = new PluginsContentProvider(this);
		int status = plugsContentProvider.loadAppPlug(plugId).getStatus();
		
		File f = new File(filePath+fileName);
		File infoFile = new File(filePath+fileName+".info"); 
		// Installs when the database says downloaded and not installed. It also installs when the
		// plugin is marked installed, the APK exists and no .info file is left. Any other status
		// shows a "not finished" toast.
		if (status == PlugsDataBaseHelper.PLUGS_STATUS_DOWNLOADED_UNINSTALL || (status == PlugsDataBaseHelper.PLUGS_STATUS_INSTALLED && f.exists() && !infoFile.exists())) {
			Uri uri = Uri.fromFile(f);
			MimeTypeMap mtp = MimeTypeMap.getSingleton();
			// The MIME type comes from the "apk" extension, so the system package installer
			// handles the view intent.
			String mimeType = mtp.getMimeTypeFromExtension("apk");
			Intent installIntent = new Intent();
			installIntent.setAction(Intent.ACTION_VIEW);
			installIntent.setDataAndType(uri, mimeType);
			// NEW_TASK is needed because the activity is started from a Service context.
			installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(installIntent);			
		} else {
			Toast.makeText(this, R.string.download_not_finished, Toast.LENGTH_SHORT).show();
		}		
		stopSelfService();
	}
	
	/**
	 * Each early exit reports WHAT_DOWNLOAD_FAILURE and tries to stop, except the duplicate check,
	 * which only shows a toast and keeps the running download.
	 */
	private void doDownload(Intent intent, int startId) {
		if (downloads == null) {
			downloads = new HashMap<String, SiteFileFetch>();
		}
		
		String state = Environment.getExternalStorageState();
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			callbackActivity(WHAT_DOWNLOAD_FAILURE);
			Toast.makeText(this, R.string.sdcard_not_available, Toast.LENGTH_SHORT).show();
			stopSelfService();
			return;
		}
		
		ConnectivityManager connectMgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = connectMgr.getActiveNetworkInfo();
		if (networkinfo == null || !networkinfo.isAvailable()) {
			callbackActivity(WHAT_DOWNLOAD_FAILURE);
			Toast.makeText(this, R.string.network_not_available, Toast.LENGTH_SHORT).show();
			stopSelfService();
			return;
		} 
		String fileName = intent.getStringExtra(EXTRA_FILENAME);
		String appName = intent.getStringExtra(EXTRA_APP_NAME);
		int plugId = intent.getIntExtra(EXTRA_PLUG_ID, -1);
		String url = intent.getStringExtra(EXTRA_URL);
		String filePath = intent.getStringExtra(EXTRA_FILEPATH);
		// A duplicate is detected by file name alone. The existing download keeps its handler and
		// notification.
		if (downloads.get(fileName) != null) {
			Toast.makeText(this, appName + " " + getString(R.string.is_downloading), Toast.LENGTH_SHORT).show();
			return;
		}
		
		SiteInfoBean site = new SiteInfoBean(url, filePath, fileName, DEFAULT_DOWNLOAD_THREAD);
		// Clears any old .info file for this download before the fetcher is created.
		deleteInfoFile(site);

		// The handler is built first because SiteFileFetch takes it as its callback. If the
		// constructor throws IOException, nothing has been added to downloads yet.
		DownloadHandler handler;
		SiteFileFetch fileFetch = null;
		try {
			// 创建Handler
			handler = new DownloadHandler(plugId, filePath,
					fileName, appName);
			// 创建一个文件下载器用来下载文件
			fileFetch = new SiteFileFetch(handler, site);
		} catch (IOException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.download_unknown_error, Toast.LENGTH_SHORT).show();
			stopSelfService();
			return;
		}

		downloads.put(fileName, fileFetch);
		// Message 7 is queued before start(), so the notification it builds is ready before the
		// fetcher's own messages are handled.
		handler.sendEmptyMessage(7);
		fileFetch.start();
		
		ContextValues app = (ContextValues) getApplication();
		// Set to false while a download runs and set back to true in onDestroy.
		app.setOnScreenOffKillSelf(false);
	}
	
	/**
	 * For every tracked download, queues message -20 to its handler and stops its fetch. The
	 * handler removes entries later, on its own thread, so the map is not changed while this loop
	 * runs.
	 */
	public void doNetworkDisable() {
		Set<Entry<String, SiteFileFetch>> entrys = downloads.entrySet();
		for (Entry<String, SiteFileFetch> entry : entrys) {
			SiteFileFetch siteFileFetch = entry.getValue();
			Handler handler = siteFileFetch.getCallback();
			handler.sendEmptyMessage(-20);
			siteFileFetch.siteStop();
		}
	}
	
	/**
	 * Puts a separator between path and name, then appends ".info". For example, "/sdcard/dl" and
	 * "a.apk" give "/sdcard/dl/a.apk.info".
	 */
	private void deleteInfoFile(SiteInfoBean site) {
		StringBuilder sb = new StringBuilder(String.valueOf(site.getFilePath()));
		sb.append(File.separator);
		sb.append(site.getFileName());
		sb.append(".info");
		File f = new File(sb.toString());
		if (f.exists()) {
			f.delete();
		}
	}
	
	/**
	 * Joins path and name with no separator, then appends ".info" to the same builder. For
	 * example, "/sdcard/dl/" and "a.apk" delete "/sdcard/dl/a.apk" and then
	 * "/sdcard/dl/a.apk.info".
	 */
	private void destoryFile(String filePath, String fileName) {
		StringBuilder sb = new StringBuilder(filePath);
		sb.append(fileName);
		File file = new File(sb.toString());
		if (file.exists()) {
			file.delete();
		}
		sb.append(".info");
		file = new File(sb.toString());
		if (file.exists()) {
			file.delete();
		}
	}
	
	/**
	 * The app-level handler may be null when nothing is listening, in which case the result is
	 * dropped.
	 */
	private void callbackActivity(int what) {
		ContextValues app = (ContextValues) getApplication();
		Handler handler = app.getDownloadServiceCallback();
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}
	
	/**
	 * Stops the service only when no tracked fetch reports unfinished. A null or empty map
	 * therefore stops it right away.
	 */
	public void stopSelfService() {
		boolean isFinishAll = true;
		if(downloads != null) {
			for (Map.Entry<String, SiteFileFetch> entry : downloads.entrySet()) {
				SiteFileFetch value = entry.getValue();
				if(!value.isFinishAll()) {
					isFinishAll = false;
					break;
				}
			}			
		}
		
		if(isFinishAll) {
			stopSelf();
		}
	}	
	
	@Override
	public void onDestroy() {
		// Restores the screen-off flag cleared in doDownload.
		super.onDestroy();
		ContextValues app = (ContextValues) getApplication();
		app.setOnScreenOffKillSelf(true);
		if (netWorkStatusReceiver != null) {
			unregisterReceiver(netWorkStatusReceiver);
		}
	}

	/**
	 * Reacts only to broadcasts whose network info reports not connected, and then fails all
	 * tracked downloads through doNetworkDisable.
	 */
	private class NetWorkStatusReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			NetworkInfo networkInfo = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
			boolean isConnected = networkInfo.isConnected();
			if (!isConnected) {
				LogUtils.out(this,  "Network is disable.");
				doNetworkDisable();
			}
		}
	}
}
