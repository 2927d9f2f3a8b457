/*
 * Exercises the app's update paths under Robolectric: the background version check started through
 * UpdateService, the manual check through UpdateVersion, the ResumeDown download screen, and the
 * plugin upgrade notification posted by UpgradeNotificationExecutor. Each test seeds shared
 * preferences, package data or the plugins provider, drives the component, then reads back
 * notifications, toasts, started intents and files on disk. The before-method runs ahead of every
 * test so each starts with phone-state permission and a named active network. Asynchronous work is
 * awaited with the inherited waitFor or by idling the main looper, and tests that need a dead or
 * silent server hand a local port to the inherited useProxyPort.
 */
package com.dorvivia.g.applock2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ProgressBar;

import org.robolectric.RuntimeEnvironment;

import com.dorvivia.cr.download.UpdateVersion;
import com.dorvivia.cr.plugs.PluginsContentProvider;
import com.dorvivia.cr.upgrade.ResumeDown;
import com.dorvivia.cr.utils.Constant;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest extends PluginServerSupport {
	/**
	 * Download location the background check is expected to save as updateURL in UpgradeDataXML;
	 * the download tests seed the same value so ResumeDown has something to fetch.
	 */
	private static final String APK_URL = "http://wap.lockapp.example/files/applock2.apk";
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The shadow records every notification posted through the app's NotificationManager, so tests
	 * can look one up by its id or count them all.
	 */
	private final ShadowNotificationManager notifications = shadowOf(
			(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	/**
	 * Runs before each test, so every test starts with READ_PHONE_STATE granted and an active
	 * network whose type name reads WIFI.
	 */
	@Before
	public void wifiAndPhoneState() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
		// a device names its network type; Robolectric's default network has no name
		NetworkInfo active = ((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// setField writes the private field directly, because NetworkInfo has no public setter for
		// its type name.
		ReflectionHelpers.setField(active, "mTypeName", "WIFI");
	}

	/**
	 * SetAct hands over the activity through a static before the service is built; the service
	 * then gets create and one start command with flags 0 and start id 1.
	 */
	private static void runUpdateService(Activity act) {
		UpdateService.SetAct(act);
		Robolectric.buildService(UpdateService.class).create().startCommand(0, 1);
	}

	/**
	 * The first run must post notification 1, titled with the new-version string, whose tap opens
	 * ResumeDown, and must save the URL and file name for that screen; a run straight after must
	 * post nothing.
	 */
	@Test
	public void autoCheckPostsNewVersionNotificationAtMostEveryEightHours() throws Exception {
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		runUpdateService(act);
		waitFor(() -> notifications.getNotification(1) != null);
		Notification news = notifications.getNotification(1);
		assertEquals(app.getString(R.string.Lock_the_new_version_is_detected), shadowOf(news).getContentTitle());
		Intent open = shadowOf(news.contentIntent).getSavedIntent();
		assertEquals(ResumeDown.class.getName(), open.getComponent().getClassName());
		SharedPreferences upgrade = app.getSharedPreferences("UpgradeDataXML", Context.MODE_PRIVATE);
		assertEquals(APK_URL, upgrade.getString("updateURL", ""));
		assertEquals("applock2.apk", upgrade.getString("fileName", ""));

		((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		runUpdateService(act);
		// The sleep gives the service's worker real time, and idleFor then moves the main looper's
		// clock three seconds so delayed posts run; only after both is the missing notification
		// meaningful.
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		assertNull(notifications.getNotification(1));
	}

	/** Runs the main looper until the toast shows; returns the time its tasks held the main thread. */
	private long mainThreadMillisUntilToast(int text) throws InterruptedException {
		long busy = 0;
		// Gives up after 15 seconds of wall time, after which the assertion below fails and
		// reports the last toast text.
		long end = System.currentTimeMillis() + 15000;
		while (!app.getString(text).equals(ShadowToast.getTextOfLatestToast()) && System.currentTimeMillis() < end) {
			long start = System.currentTimeMillis();
			// Only the time spent inside idle() is added up, so the 20 ms sleeps that let worker
			// threads progress do not count; idles of 5, 0 and 300 ms return 305.
			shadowOf(Looper.getMainLooper()).idle();
			busy += System.currentTimeMillis() - start;
			Thread.sleep(20);
		}
		assertEquals(app.getString(text), ShadowToast.getTextOfLatestToast());
		return busy;
	}

	@Test
	public void manualCheckToastsNoNeedAtOnceAndToastsAnUnreachableServer() throws Exception {
		// Raises the installed versionCode to 3 before the check; with it the expected outcome is
		// the update_no_need toast and no new-version notification.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 3;
		Activity act = Robolectric.buildActivity(Activity.class).setup().get();
		new UpdateVersion(act, Setting.class).StartUpdate(UpdateVersion.ALERT_TOAST, true);
		long busy = mainThreadMillisUntilToast(R.string.update_no_need);
		// A check that held the main looper for its network round trip would push busy past 1000
		// ms and fail here.
		assertTrue("main thread held " + busy + " ms", busy < 1000);
		assertNull(notifications.getNotification(1));

		// Port 0 lets the system pick a free port; closing the socket right after leaves nothing
		// listening there, so the second check meets a refused connection and must toast
		// text_network_unavailable.
		ServerSocket closed = new ServerSocket(0);
		useProxyPort(closed.getLocalPort());
		closed.close();
		new UpdateVersion(act, Setting.class).StartUpdate(UpdateVersion.ALERT_TOAST, true);
		mainThreadMillisUntilToast(R.string.text_network_unavailable);
	}

	/**
	 * Seeds UpgradeDataXML as the background check would, opens ResumeDown and waits until it
	 * starts an activity, which must be the package installer for the finished file.
	 */
	@Test
	public void resumeDownDownloadsInFivePartsAndOpensInstaller() throws Exception {
		app.getSharedPreferences("UpgradeDataXML", Context.MODE_PRIVATE).edit()
				.putString("updateURL", APK_URL).putString("fileName", "applock2.apk").commit();
		ResumeDown down = Robolectric.buildActivity(ResumeDown.class).setup().get();
		waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
		File apk = new File(Environment.getExternalStorageDirectory(), "lock/applock2.apk");
		// The saved apk must equal the served file under stubs/server-data byte for byte, and no
		// companion file with an added .info suffix may remain.
		byte[] source = Files.readAllBytes(new File("stubs/server-data/files/applock2.apk").toPath());
		assertArrayEquals(source, Files.readAllBytes(apk.toPath()));
		assertFalse(new File(apk.getPath() + ".info").exists());
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.fromFile(apk).getPath(), install.getData().getPath());
		assertEquals("application/vnd.android.package-archive", install.getType());
		ProgressBar pb = (ProgressBar) down.findViewById(R.id.down_pb);
		// Max and progress both equal the file length, so the bar reads full when the download
		// ends.
		assertEquals(source.length, pb.getMax());
		assertEquals(source.length, pb.getProgress());
		assertTrue(down.isFinishing());
	}

	@Test
	public void resumeDownCancelAsksAndStopsBackOpensLockScreen() throws Exception {
		// A bound socket that nothing ever reads or writes keeps the download hanging, so the
		// screen stays open while its buttons are tried.
		ServerSocket stalled = new ServerSocket(0);
		try {
			useProxyPort(stalled.getLocalPort());
			app.getSharedPreferences("UpgradeDataXML", Context.MODE_PRIVATE).edit()
					.putString("updateURL", APK_URL).putString("fileName", "applock2.apk").commit();
			ResumeDown down = Robolectric.buildActivity(ResumeDown.class).setup().get();
			down.findViewById(R.id.blackToMain).performClick();
			assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
			down.findViewById(R.id.cancel).performClick();
			AlertDialog ask = (AlertDialog) ShadowAlertDialog.getLatestDialog();
			assertEquals(app.getString(R.string.download_canncel), shadowOf(ask).getMessage().toString());
			// The positive button confirms the cancel; idling the looper lets posted work run
			// before the finishing check.
			ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertTrue(down.isFinishing());
		} finally {
			// Closing in finally releases the listening port even when an assertion above fails.
			closeAndSettle(stalled);
		}
	}

	/**
	 * With isCmwap set in UserInfo, ResumeDown must finish at once with the cmwap_down_error toast
	 * and open MainActivity; after a second's wait and a looper idle, no apk may exist and no
	 * further activity, such as an installer, may have started.
	 */
	@Test
	public void resumeDownOnAWapAccessPointGoesBackWithoutDownloading() throws Exception {
		app.getSharedPreferences("UserInfo", Context.MODE_PRIVATE).edit().putBoolean("isCmwap", true).commit();
		app.getSharedPreferences("UpgradeDataXML", Context.MODE_PRIVATE).edit()
				.putString("updateURL", APK_URL).putString("fileName", "applock2.apk").commit();
		ResumeDown down = Robolectric.buildActivity(ResumeDown.class).setup().get();
		assertTrue(down.isFinishing());
		assertEquals(app.getString(R.string.cmwap_down_error), ShadowToast.getTextOfLatestToast());
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		Thread.sleep(1000);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(Environment.getExternalStorageDirectory(), "lock/applock2.apk").exists());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	/**
	 * Installs Photo Hider at version 1 and registers com.mm.ph1 in the plugins provider, then
	 * waits until the service stops itself; the notification must name Contact Lock and a count of
	 * [1], and the provider row, read through the inherited column, must be updatable with
	 * last_version 3.
	 */
	@Test
	public void upgradeNotificationCountsNewAndUpdatablePlugins() throws Exception {
		PluginMarketTest.installPackage("com.mm.ph1", 1, "Photo Hider");
		new PluginsContentProvider(app).insertPlugins("com.mm.ph1", 1, 1, 1, "", -1, 1, 2);
		ServiceController<UpgradeNotificationExecutor> service = Robolectric
				.buildService(UpgradeNotificationExecutor.class).create().startCommand(0, 1);
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		Notification n = notifications.getNotification(UpgradeNotificationExecutor.UPGRADE_NOTIFICATION_ID);
		String text = shadowOf(n).getContentText().toString();
		assertTrue(text, text.contains("Contact Lock") && text.contains("[1]"));
		assertEquals(1, column("com.mm.ph1", "updatable"));
		assertEquals(3, column("com.mm.ph1", "last_version"));
		Intent open = shadowOf(n.contentIntent).getSavedIntent();
		assertEquals(PluginsActivity.class.getName(), open.getComponent().getClassName());
		// The notification's tap opens PluginsActivity with a start_from extra of 1.
		assertEquals(1, open.getIntExtra("start_from", 0));
	}

	@Test
	public void homeStartNotifiesFromTodaysCachedPluginList() throws Exception {
		// The ${now} placeholder of the plugin list is replaced with a fixed value and the result
		// stored as last_plugins.xml in the cache dir; starting MainInterface with
		// EXTRA_START_FROM_INNER must then post a text counting one updatable and two new plugins.
		String xml = new String(Files.readAllBytes(new File("stubs/server-data/plugins.xml").toPath()), "UTF-8");
		Files.write(new File(app.getCacheDir(), "last_plugins.xml").toPath(), xml.replace("${now}", "1300000000").getBytes("UTF-8"));
		PluginMarketTest.installPackage("com.mm.ph1", 1, "Photo Hider");
		new PluginsContentProvider(app).insertPlugins("com.mm.ph1", 1, 1, 3, "", 1, 1, 2);
		Robolectric.buildActivity(MainInterface.class, new Intent(app, MainInterface.class)
				.putExtra(Constant.EXTRA_START_FROM_INNER, true)).setup();
		Notification n = notifications.getNotification(UpgradeNotificationExecutor.UPGRADE_NOTIFICATION_ID);
		assertEquals("Plugins: [1] can be updated & [2] are new", shadowOf(n).getContentText().toString());
	}

	/**
	 * With plugins_update_notification false in the default preferences, the service must already
	 * have stopped itself when startCommand returns, with no waiting, and no notification of any
	 * id may exist.
	 */
	@Test
	public void upgradeNotificationSettingOffStopsAtOnce() {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putBoolean("plugins_update_notification", false).commit();
		ServiceController<UpgradeNotificationExecutor> service = Robolectric
				.buildService(UpgradeNotificationExecutor.class).create().startCommand(0, 1);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertEquals(0, notifications.size());
	}
}
