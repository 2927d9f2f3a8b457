/*
 * Drives the plugin download path end to end under Robolectric. DownloadService fetches an apk
 * through the JVM HTTP proxy that PluginServerSupport points at its server, writes it under
 * updateDir(), and reports through notifications, toasts and the plugs.db row that column() reads.
 * The tests cover a download started from a market row, a server failure, a download finishing
 * while the market list shows a failure, a network loss during transfer, and SiteFileFetch
 * resuming from a positions file. Work done on background threads is posted to the main looper, so
 * each check that depends on it goes through waitFor.
 */
package com.dorvivia.g.applock2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import org.robolectric.RuntimeEnvironment;

import com.dorvivia.cr.bean.SiteInfoBean;
import com.dorvivia.cr.utils.SiteFileFetch;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PluginDownloadTest extends PluginServerSupport {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Shadow of the notification service, which records every posted notification so the tests can
	 * inspect titles, icons and intents.
	 */
	private final ShadowNotificationManager notifications = shadowOf(
			(NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));

	/**
	 * Expected file content, read from the files folder under the stubs/server-data directory that
	 * PluginServerSupport gives the server.
	 */
	private static byte[] served(String name) throws Exception {
		return Files.readAllBytes(new File("stubs/server-data/files", name).toPath());
	}

	/**
	 * Scans the posted notifications in order and returns the first whose content title equals the
	 * given string resource, or null when none matches, so a waitFor condition can poll for it.
	 */
	private Notification notificationTitled(int title) {
		for (Notification n : notifications.getAllNotifications()) {
			if (app.getString(title).equals(shadowOf(n).getContentTitle())) {
				return n;
			}
		}
		return null;
	}

	/**
	 * Builds the start intent fields DownloadService reads: action 1, the URL, file name, target
	 * folder with a trailing slash, app name and plugin id. The host plugins.example is reached
	 * only through the proxy that useServer sets. The returned controller has already run create
	 * and startCommand, so a test can check whether the service stopped itself.
	 */
	private ServiceController<DownloadService> download(String file) {
		Intent intent = new Intent(app, DownloadService.class).putExtra("action", 1)
				.putExtra("url", "http://plugins.example/files/" + file).putExtra("fileName", file)
				.putExtra("filePath", updateDir() + "/").putExtra("app_name", "Plugin").putExtra("plug_id", 1);
		return Robolectric.buildService(DownloadService.class, intent).create().startCommand(0, 1);
	}

	@Test
	public void operationButtonDownloadsPluginThenNotificationInstallsIt() throws Exception {
		PluginsActivity market = PluginMarketTest.startMarket();
		final ListView list = PluginMarketTest.newPluginsList(market);
		list.getChildAt(0).findViewById(R.id.operationBtn).performClick();
		// Robolectric records a started service without running it, so the test takes the recorded
		// intent and starts DownloadService itself.
		Intent start = shadowOf(app).getNextStartedService();
		assertEquals(DownloadService.class.getName(), start.getComponent().getClassName());
		Robolectric.buildService(DownloadService.class, start).create().startCommand(0, 1);

		// The download threads write to plugs.db, so the test polls until the plugin's status
		// column reads 0 and treats that as finished.
		waitFor(() -> column("com.mm.ph1", "status") == 0);
		File apk = new File(updateDir(), "com.mm.ph1.apk");
		assertArrayEquals(served("com.mm.ph1.apk"), Files.readAllBytes(apk.toPath()));
		// No .info positions file may remain next to a completed download.
		assertFalse(new File(apk.getPath() + ".info").exists());
		Notification done = notifications.getAllNotifications().get(0);
		assertEquals(R.drawable.download_success, done.icon);
		waitFor(() -> shadowOf(((ImageView) list.getChildAt(0).findViewById(R.id.operationBtn)).getDrawable())
				.getCreatedFromResId() == R.drawable.plugins_install_stateful);

		// Replays the tap on the completion notification by feeding its PendingIntent's saved
		// intent to a new service with startId 2. Clearing the started activities first makes the
		// next call return the install intent rather than an earlier start.
		Intent tap = shadowOf(done.contentIntent).getSavedIntent();
		shadowOf(app).clearNextStartedActivities();
		Robolectric.buildService(DownloadService.class, tap).create().startCommand(0, 2);
		Intent install = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, install.getAction());
		assertEquals(Uri.fromFile(apk), install.getData());
		// The apk MIME type comes from the extension mapping that useServer adds.
		assertEquals("application/vnd.android.package-archive", install.getType());

		// the row's button now installs the downloaded file
		list.getChildAt(0).findViewById(R.id.operationBtn).performClick();
		assertEquals(Uri.fromFile(apk), shadowOf(app).getNextStartedActivity().getData());
	}

	@Test
	public void serverFailureNotifiesAndRemovesPartialFile() throws Exception {
		// A 10-byte leftover at the target path of a file the test expects the server to fail on;
		// it must be deleted when the download fails.
		File partial = new File(updateDir(), "com.mm.gone.apk");
		// mkdirs is needed because the external storage folder starts empty for each test.
		partial.getParentFile().mkdirs();
		Files.write(partial.toPath(), new byte[10]);
		ServiceController<DownloadService> service = download("com.mm.gone.apk");
		waitFor(() -> notificationTitled(R.string.download_fail) != null);
		assertEquals(app.getString(R.string.server_busy), ShadowToast.getTextOfLatestToast());
		assertFalse(partial.exists());
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
	}

	@Test
	public void downloadFinishingWhileTheListFailedLeavesTheMarketUp() throws Exception {
		// Points the proxy at port 1, where the test expects the connection to be refused, so the
		// market's list request fails and the first tab shows its failure text.
		useProxyPort(1);
		PluginsActivity market = PluginMarketTest.startMarket();
		Activity child = market.getLocalActivityManager().getActivity("0");
		final View failure = child.getWindow().getDecorView().findViewById(R.id.failureText);
		waitFor(() -> failure.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, child.findViewById(R.id.progressBar).getVisibility());
		// Restores the real server port so that only the list fetch failed and the download itself
		// succeeds.
		useProxyPort(server.getPort());
		ServiceController<DownloadService> service = download("com.mm.ph1.apk");
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		assertArrayEquals(served("com.mm.ph1.apk"), Files.readAllBytes(new File(updateDir(), "com.mm.ph1.apk").toPath()));
		// The tab child that showed the failure must not be finishing after the download ends.
		assertFalse(child.isFinishing());
	}

	@Test
	public void losingTheNetworkStopsTheDownload() throws Exception {
		// Bound to a free port but never accepted from, so the request connects and then waits for
		// an answer, keeping the download in progress while the network drops.
		ServerSocket stalled = new ServerSocket(0);
		try {
			useProxyPort(stalled.getLocalPort());
			ServiceController<DownloadService> service = download("com.mm.ph1.apk");
			// Runs the work the service has queued on the main looper before the broadcast is
			// sent.
			shadowOf(Looper.getMainLooper()).idle();
			// A disconnected Wi-Fi NetworkInfo, delivered as the extra of CONNECTIVITY_ACTION. The
			// service must turn it into a failure notification whose text is
			// text_network_unavailable.
			NetworkInfo off = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED);
			app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION)
					.putExtra(ConnectivityManager.EXTRA_NETWORK_INFO, off));
			waitFor(() -> notificationTitled(R.string.download_fail) != null);
			assertEquals(app.getString(R.string.text_network_unavailable),
					shadowOf(notificationTitled(R.string.download_fail)).getContentText());
			assertTrue(shadowOf(service.get()).isStoppedBySelf());
		} finally {
			// Closes the stalled socket so the blocked fetch threads end, then waits so their last
			// messages arrive within this test.
			closeAndSettle(stalled);
		}
	}

	@Test
	public void fetchResumesFromInfoFileWithoutRefetchingDoneParts() throws Exception {
		// For a 1000-byte source, half is 500: bytes 0..499 are filled with 'X' beforehand and
		// must stay that way, while bytes 500..999 must be fetched and equal the source.
		byte[] source = served("applock2.apk");
		int half = source.length / 2;
		File dir = new File(app.getCacheDir(), "resume");
		dir.mkdirs();
		RandomAccessFile part = new RandomAccessFile(new File(dir, "applock2.apk"), "rw");
		// The target is pre-sized to the full length, and the marker is then written at offset 0.
		part.setLength(source.length);
		byte[] marker = new byte[half];
		Arrays.fill(marker, (byte) 'X');
		part.write(marker);
		part.close();
		// positions file: length, two parts, the first already complete
		DataOutputStream info = new DataOutputStream(new FileOutputStream(new File(dir, "applock2.apk.info")));
		// The values written give the first part no bytes left and leave the range from half to
		// the full length for the second part.
		info.writeLong(source.length);
		info.writeInt(2);
		info.writeLong(half);
		info.writeLong(half);
		info.writeLong(half);
		info.writeLong(source.length);
		info.close();

		// Collects message codes in arrival order. A progress message (what 5) is stored as 500
		// plus its progress, so a progress of 100 becomes 600 and fits in the same list.
		final List<Integer> whats = new ArrayList<Integer>();
		Handler callback = new Handler(Looper.getMainLooper()) {
			public void handleMessage(Message msg) {
				whats.add(msg.what == 5 ? 500 + msg.getData().getInt("progress") : msg.what);
			}
		};
		SiteFileFetch fetch = new SiteFileFetch(callback, new SiteInfoBean(
				"http://wap.lockapp.example/files/applock2.apk", dir.getPath(), "applock2.apk", 2));
		fetch.start();
		// Waits for what 2, which the assertions below treat as completion.
		waitFor(() -> whats.contains(2));

		byte[] result = Files.readAllBytes(new File(dir, "applock2.apk").toPath());
		// The 'X' marker surviving in the first half shows that the completed part was not fetched
		// again.
		assertArrayEquals(marker, Arrays.copyOfRange(result, 0, half));
		assertArrayEquals(Arrays.copyOfRange(source, half, source.length), Arrays.copyOfRange(result, half, result.length));
		assertFalse(new File(dir, "applock2.apk.info").exists());
		assertEquals(Integer.valueOf(0), whats.get(0));
		assertTrue(whats.contains(600));
		// downSize must equal the full length, so the bytes of the part already done count toward
		// it.
		assertEquals(source.length, fetch.downSize);
		assertTrue(fetch.isFinishAll());
	}
}
