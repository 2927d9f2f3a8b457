package com.dorvivia.g.applock2;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.webkit.MimeTypeMap;

import org.robolectric.RuntimeEnvironment;

import com.dorvivia.stub.StubServer;

import java.io.File;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.shadows.ShadowEnvironment;

/** Starts the stand-in server on a free port and points the JVM proxy at it. */
public abstract class PluginServerSupport {
	protected static StubServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = new StubServer(new File("stubs/server-data"));
		server.start(0);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Before
	public void useServer() {
		useProxyPort(server.getPort());
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping("apk",
				"application/vnd.android.package-archive");
	}

	/** Lets the icon and download threads' last messages arrive inside the test that started them. */
	@After
	public void settle() throws Exception {
		Thread.sleep(300);
		shadowOf(Looper.getMainLooper()).idle();
	}

	protected static void useProxyPort(int port) {
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(port));
	}

	/** Runs the main looper until the condition holds (at most 15 s). */
	public static void waitFor(BooleanSupplier condition) throws InterruptedException {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Thread.sleep(30);
		}
		assertTrue("condition not reached in time", condition.getAsBoolean());
	}

	/** Closes a stalled socket and lets the fetch threads' last messages arrive inside the test. */
	protected static void closeAndSettle(ServerSocket stalled) throws Exception {
		stalled.close();
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** One column of the plugin's app_plugs row, read straight from plugs.db. */
	protected static int column(String pkg, String name) {
		File path = RuntimeEnvironment.getApplication().getDatabasePath("plugs.db");
		SQLiteDatabase db = SQLiteDatabase.openDatabase(path.getPath(), null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("select " + name + " from app_plugs where package_name=?", new String[] { pkg });
		c.moveToFirst();
		int value = c.getInt(0);
		c.close();
		db.close();
		return value;
	}

	protected static File updateDir() {
		return new File(Environment.getExternalStorageDirectory(), ".lock_update");
	}
}
