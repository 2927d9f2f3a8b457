/*
 * Drives the file-lock screens under Robolectric: the FileManagerActivity hub and its menus, and
 * FileManagerTypeActivity listing .flock or .clock files, working in a filelock-test folder under
 * /sdcard. setUp creates /sdcard if it is missing, and tearDown removes the test folder and also
 * /sdcard when this run made it. Locked and zipped files are prepared directly with EncryptDES and
 * CompressZip, then list opens the screen and waits for its search to end, and press clicks a
 * button and waits for a new toast and for the threads it started to finish before files are read.
 */
package com.dorvivia.g.lockfile2;

import static com.dorvivia.g.lockfile2.FileLockTestSupport.check;
import static com.dorvivia.g.lockfile2.FileLockTestSupport.delete;
import static com.dorvivia.g.lockfile2.FileLockTestSupport.read;
import static com.dorvivia.g.lockfile2.FileLockTestSupport.titles;
import static com.dorvivia.g.applock2.PluginServerSupport.waitFor;
import static com.dorvivia.g.lockfile2.FileLockTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvivia.g.applock2.MainInterface;
import com.dorvivia.g.applock2.R;
import com.dorvivia.g.encrypt.CompressZip;
import com.dorvivia.g.encrypt.EncryptDES;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class FileLockTest {
	/** FileManagerTypeActivity searches the device's storage path. */
	private final File sdcard = new File("/sdcard");
	private final File dir = new File(sdcard, "filelock-test");
	/**
	 * True only when setUp's mkdirs created /sdcard, so tearDown never removes a directory that
	 * was already there.
	 */
	private boolean madeSdcard;

	@Before
	public void setUp() {
		madeSdcard = sdcard.mkdirs();
	}

	@After
	public void tearDown() {
		delete(dir);
		if (madeSdcard) {
			sdcard.delete();
		}
	}

	/**
	 * Returns the next started intent, or null when the click started nothing, as the search
	 * button shows.
	 */
	private static Intent click(FileManagerActivity hub, int id) {
		hub.findViewById(id).performClick();
		return shadowOf(hub).getNextStartedActivity();
	}

	/**
	 * The encrypted and compressed buttons must open FileManagerTypeActivity with fileType .flock
	 * or .clock, the browser button FileSystemBrowser, and title back and the back key must both
	 * return to MainInterface.
	 */
	@Test
	public void hubOpensTheListsAndTheBrowser() {
		FileManagerActivity hub = Robolectric.buildActivity(FileManagerActivity.class).setup().get();
		Intent encrypted = click(hub, R.id.btn_yijiami);
		assertEquals(FileManagerTypeActivity.class.getName(), encrypted.getComponent().getClassName());
		assertEquals(".flock", encrypted.getStringExtra("fileType"));
		assertEquals(".clock", click(hub, R.id.btn_yiyasuo).getStringExtra("fileType"));
		assertEquals(FileSystemBrowser.class.getName(), click(hub, R.id.btn_filebrower).getComponent().getClassName());
		assertNull(click(hub, R.id.btn_filesearch));

		Intent home = click(hub, R.id.titleBackBtn);
		assertEquals(MainInterface.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("start_from_inner", false));
		assertTrue(hub.isFinishing());

		// A fresh hub is built because the first one is already finishing.
		hub = Robolectric.buildActivity(FileManagerActivity.class).setup().get();
		hub.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MainInterface.class.getName(), shadowOf(hub).getNextStartedActivity().getComponent().getClassName());
	}

	/**
	 * Clicks menuBtn, idles so the popup is shown, and returns the popup's content view; the tests
	 * use its first child as about and its last as feedback.
	 */
	private static ViewGroup menu(Activity screen) {
		screen.findViewById(R.id.menuBtn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (ViewGroup) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	@Test
	public void menusShowAboutAndFeedback() throws Exception {
		FileManagerActivity hub = Robolectric.buildActivity(FileManagerActivity.class).setup().get();
		menu(hub).getChildAt(0).performClick();
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals(hub.getString(R.string.lockfile_help),
				((TextView) about.findViewById(R.id.message)).getText().toString());

		// feedback in the hub, the browser and the list menus
		for (Activity screen : new Activity[] { hub, Robolectric.buildActivity(FileSystemBrowser.class).setup().get(),
				list(".clock") }) {
			ViewGroup items = menu(screen);
			items.getChildAt(items.getChildCount() - 1).performClick();
			Intent chooser = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
			assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		}
	}

	private FileManagerTypeActivity list(String fileType) throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), FileManagerTypeActivity.class);
		intent.putExtra("fileType", fileType);
		final FileManagerTypeActivity activity = Robolectric.buildActivity(FileManagerTypeActivity.class, intent).setup().get();
		// The progress bar turning GONE is taken as the end of the list's search; rows are read
		// only after it.
		waitFor(() -> activity.findViewById(R.id.progressBar).getVisibility() == View.GONE);
		return activity;
	}

	/** Presses a button and waits for its toast and for the end of any thread it started. */
	private static void press(FileManagerTypeActivity activity, int id) throws Exception {
		final int toasts = ShadowToast.shownToastCount();
		// Threads alive before the click are saved; the wait then also needs every new thread
		// named with the Thread- prefix that Java gives unnamed threads to have ended, so the disk
		// work is done before assertions read files.
		final Set<Thread> before = Thread.getAllStackTraces().keySet();
		activity.findViewById(id).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > toasts && Thread.getAllStackTraces().keySet().stream()
				.noneMatch(t -> !before.contains(t) && t.getName().startsWith("Thread-")));
	}

	@Test
	public void encryptedListDecryptsAndDeletes() throws Exception {
		write(new File(dir, "x.txt"), "plain");
		write(new File(dir, "sub/y.txt"), "inner");
		// Locked copies are made next to the originals, which are then removed, so the list holds
		// x.txt.flock and sub.dlock and decrypting them does not meet existing files.
		EncryptDES des = new EncryptDES();
		des.encrypt(new File(dir, "x.txt").getPath(), dir.getPath());
		des.encrypt(new File(dir, "sub").getPath(), dir.getPath());
		delete(new File(dir, "x.txt"));
		delete(new File(dir, "sub"));

		FileManagerTypeActivity activity = list(".flock");
		ListView lv = (ListView) activity.findViewById(R.id.ListLv);
		assertEquals(activity.getString(R.string.yijiami_file), ((TextView) activity.findViewById(R.id.title_text)).getText().toString());
		assertEquals(activity.getString(R.string.decryption), ((Button) activity.findViewById(R.id.btn_operate)).getText().toString());
		assertTrue(titles(lv).contains("x.txt.flock"));
		assertTrue(titles(lv).contains("sub.dlock"));

		check(lv, "x.txt.flock");
		press(activity, R.id.btn_operate);
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		assertEquals("plain", read(new File(dir, "x.txt")));
		check(lv, "sub.dlock");
		press(activity, R.id.btn_operate);
		assertEquals("inner", read(new File(dir, "sub/y.txt")));

		check(lv, "x.txt.flock");
		check(lv, "sub.dlock");
		// Delete handles two checked rows at once and must toast SUCCESS_MESSAGE, with both
		// entries gone.
		press(activity, R.id.btn_delete);
		assertEquals(activity.getString(R.string.SUCCESS_MESSAGE), ShadowToast.getTextOfLatestToast());
		assertFalse(new File(dir, "x.txt.flock").exists());
		assertFalse(titles(lv).contains("sub.dlock"));
	}

	@Test
	public void compressedListExtractsAndCountsTheChecks() throws Exception {
		write(new File(dir, "z.txt"), "zipped");
		write(new File(dir, "w.txt"), "other");
		// Both files are zipped but only z.txt is removed, so extracting z.txt.clock has no clash
		// while w.txt.clock serves as a second row to check.
		new CompressZip().DoZip(new File(dir, "z.txt").getPath(), dir.getPath());
		new CompressZip().DoZip(new File(dir, "w.txt").getPath(), dir.getPath());
		delete(new File(dir, "z.txt"));

		FileManagerTypeActivity activity = list(".clock");
		ListView lv = (ListView) activity.findViewById(R.id.ListLv);
		assertEquals(activity.getString(R.string.extract), ((Button) activity.findViewById(R.id.btn_operate)).getText().toString());
		press(activity, R.id.btn_operate);
		assertEquals(activity.getString(R.string.not_selected), ShadowToast.getTextOfLatestToast());
		check(lv, "z.txt.clock");
		check(lv, "w.txt.clock");
		press(activity, R.id.btn_operate);
		assertEquals(activity.getString(R.string.can_only_operate_single), ShadowToast.getTextOfLatestToast());

		check(lv, "z.txt.clock");
		press(activity, R.id.btn_operate);
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		assertEquals("zipped", read(new File(dir, "z.txt")));
	}

	@Test
	public void folderEncryptionLeavesOtherFilesAlone() throws Exception {
		write(new File(dir, "sub/y.txt"), "old");
		write(new File(dir, "sub.clock"), "archive");
		EncryptDES des = new EncryptDES();
		assertEquals("CREATE_FILE_ERROR", des.encrypt(new File(dir, "sub").getPath(), dir.getPath()));
		assertEquals("archive", read(new File(dir, "sub.clock")));

		delete(new File(dir, "sub.clock"));
		des.encrypt(new File(dir, "sub").getPath(), dir.getPath());
		write(new File(dir, "sub/y.txt"), "new");
		assertEquals("CREATE_FILE_ERROR", des.decrypt(new File(dir, "sub.dlock").getPath(), dir.getPath()));
		assertEquals("new", read(new File(dir, "sub/y.txt")));
	}

	@Test
	public void leavingTheListUnticksItsRows() throws Exception {
		write(new File(dir, "z.txt.clock"), "x");
		FileManagerTypeActivity activity = list(".clock");
		ListView lv = (ListView) activity.findViewById(R.id.ListLv);
		check(lv, "z.txt.clock");
		// onStop is called directly rather than through the lifecycle, and row 0's checkbox must
		// be clear afterwards.
		activity.onStop();
		assertFalse(((CheckBox) FileLockTestSupport.row(lv, 0).findViewById(R.id.cb)).isChecked());
	}

	@Test
	public void emptyListSaysSo() throws Exception {
		// With no .clock file found, the list must toast no2 followed by yiyasuo_file.
		FileManagerTypeActivity activity = list(".clock");
		assertEquals(activity.getString(R.string.no2) + activity.getString(R.string.yiyasuo_file),
				ShadowToast.getTextOfLatestToast());
	}
}
