/*
 * Drives FileSystemBrowser under Robolectric on the emulated external storage root, where setUp
 * writes b.txt and docs/a.txt before every test. start builds the screen and waits for its list
 * adapter, and press and answerYes click a control and then wait for what the screen shows when
 * its background work ends: a new toast or dialog, both progress bars hidden, and a new adapter.
 * The tests cover browsing and leaving, the long-press menu, compression, extraction, encryption
 * and decryption, and the messages for a missing, double or wrong selection. Row lookup, checking
 * and title reading come from FileLockTestSupport.
 */
package com.dorvivia.g.lockfile2;

import static com.dorvivia.g.lockfile2.FileLockTestSupport.check;
import static com.dorvivia.g.lockfile2.FileLockTestSupport.read;
import static com.dorvivia.g.lockfile2.FileLockTestSupport.row;
import static com.dorvivia.g.lockfile2.FileLockTestSupport.titles;
import static com.dorvivia.g.applock2.PluginServerSupport.waitFor;
import static com.dorvivia.g.lockfile2.FileLockTestSupport.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvivia.g.applock2.MainInterface;
import com.dorvivia.g.applock2.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FileBrowserTest {
	private File root;
	/**
	 * Set by start, so each test calls start before using these.
	 */
	private FileSystemBrowser browser;
	private ListView lv;

	@Before
	public void setUp() throws Exception {
		root = Environment.getExternalStorageDirectory();
		root.mkdirs();
		write(new File(root, "b.txt"), "secret");
		write(new File(root, "docs/a.txt"), "inner");
	}

	private void start() throws Exception {
		browser = Robolectric.buildActivity(FileSystemBrowser.class).setup().get();
		lv = (ListView) browser.findViewById(R.id.ListLv);
		waitFor(() -> lv.getAdapter() != null);
	}

	/** Presses a button and waits until its worker thread is done and the list is read again. */
	private void press(int id, boolean refresh) throws Exception {
		// The toast count and adapter are captured before the click so the wait can tell new
		// results from old; refresh false is for presses that only toast, where a new adapter
		// would never appear.
		final int toasts = ShadowToast.shownToastCount();
		final ListAdapter before = lv.getAdapter();
		browser.findViewById(id).performClick();
		waitFor(() -> (ShadowToast.shownToastCount() > toasts || dialog() != null)
				&& browser.findViewById(R.id.progressbarLock).getVisibility() == View.GONE
				&& browser.findViewById(R.id.progressbarUnlock).getVisibility() == View.GONE
				&& (!refresh || lv.getAdapter() != before));
	}

	/**
	 * Only a dialog still showing is returned, so one dismissed earlier is not taken for a new
	 * one.
	 */
	private Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	private void answerYes() throws Exception {
		final int toasts = ShadowToast.shownToastCount();
		final ListAdapter before = lv.getAdapter();
		// dialog() is null when nothing is showing, so calling this without an open dialog throws
		// NullPointerException.
		dialog().findViewById(R.id.button1).performClick();
		waitFor(() -> ShadowToast.shownToastCount() > toasts && lv.getAdapter() != before);
	}

	private void back() {
		// Only the ACTION_DOWN half of the back key is sent.
		browser.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void browsesFoldersAndAsksBeforeLeaving() throws Exception {
		// Six empty files written in mixed order check that the folder listing comes back sorted
		// by name.
		for (String name : new String[] { "d3", "d0", "d5", "d1", "d4", "d2" }) {
			write(new File(root, "docs/" + name), "");
		}
		start();
		assertEquals(Arrays.asList("b.txt", "docs/"), titles(lv));

		// Row 1 is docs/, since the root lists b.txt first; opening it must show a.txt then d0 to
		// d5 and put the folder's path after the CURRENT_PATH label.
		lv.performItemClick(row(lv, 1), 1, 1);
		waitFor(() -> titles(lv).size() == 7);
		assertEquals(Arrays.asList("a.txt", "d0", "d1", "d2", "d3", "d4", "d5"), titles(lv));
		assertEquals(browser.getString(R.string.CURRENT_PATH) + new File(root, "docs").getPath(),
				((TextView) browser.findViewById(R.id.catename)).getText().toString());

		// The first back returns to the root; the second, at the root, asks FileSB_confirm_exit,
		// and confirming opens MainInterface with start_from_inner and finishes the browser.
		back();
		waitFor(() -> titles(lv).size() == 2);
		back();
		TextView message = (TextView) dialog().findViewById(R.id.message);
		assertEquals(browser.getString(R.string.FileSB_confirm_exit), message.getText().toString());
		dialog().findViewById(R.id.button1).performClick();
		Intent home = shadowOf(browser).getNextStartedActivity();
		assertEquals(MainInterface.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("start_from_inner", false));
		assertTrue(browser.isFinishing());
	}

	@Test
	public void longPressOpensAndDeletes() throws Exception {
		start();
		// Row 0 is b.txt; menu item 0 must open it with ACTION_VIEW and a text/plain type, and
		// item 1 must ask before deleting.
		lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, 0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		Intent view = shadowOf(browser).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(root, "b.txt")), view.getData());
		assertEquals("text/plain", view.getType());

		lv.getOnItemLongClickListener().onItemLongClick(lv, row(lv, 0), 0, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		answerYes();
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		assertFalse(new File(root, "b.txt").exists());
		assertEquals(Arrays.asList("docs/"), titles(lv));
	}

	@Test
	public void deletingAReadOnlyFileFails() {
		// a file of a read-only file system, which no user can delete
		File readOnly = new File("/proc/version");
		// buildActivity without setup only constructs each screen, which is enough to call
		// deleteFile; both must return false.
		assertFalse(Robolectric.buildActivity(FileSystemBrowser.class).get().deleteFile(readOnly));
		assertFalse(Robolectric.buildActivity(FileManagerTypeActivity.class).get().deleteFile(readOnly));
	}

	@Test
	public void compressesAndExtracts() throws Exception {
		start();
		check(lv, "b.txt");
		press(R.id.btnCompression, true);
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		assertTrue(titles(lv).contains("b.txt.clock"));

		// the file to extract is still there
		check(lv, "b.txt.clock");
		press(R.id.btnExtract, true);
		// Extracting while b.txt still exists gives CREATE_FILE_ERROR_MESSAGE, so b.txt is removed
		// before the second try, which must restore its content.
		assertEquals(browser.getString(R.string.CREATE_FILE_ERROR_MESSAGE), ShadowToast.getTextOfLatestToast());

		new File(root, "b.txt").delete();
		check(lv, "b.txt.clock");
		press(R.id.btnExtract, true);
		assertEquals("Done", ShadowToast.getTextOfLatestToast());
		assertEquals("secret", read(new File(root, "b.txt")));
	}

	@Test
	public void encryptsAndDecryptsFileAndFolder() throws Exception {
		start();
		// Runs once for a file and once for a folder: the file becomes b.txt.flock and the folder
		// docs.dlock, the plain copy is gone after the success dialog is confirmed, and the locked
		// copy no longer reads as the plain text.
		for (String name : new String[] { "b.txt", "docs" }) {
			String locked = name.equals("docs") ? "docs.dlock" : "b.txt.flock";
			check(lv, name.equals("docs") ? "docs/" : name);
			press(R.id.btnEncryption, true);
			assertEquals(browser.getString(R.string.En_Success),
					((TextView) dialog().findViewById(R.id.message)).getText().toString());
			answerYes();
			assertFalse(new File(root, name).exists());
			assertTrue(titles(lv).contains(locked));
			assertNotEquals("secret", read(new File(root, locked)));

			check(lv, locked);
			press(R.id.btnDecryption, true);
			assertEquals("Done", ShadowToast.getTextOfLatestToast());
		}
		assertEquals("secret", read(new File(root, "b.txt")));
		assertEquals("inner", read(new File(root, "docs/a.txt")));
	}

	@Test
	public void selectionAndWrongFilesGetTheirMessages() throws Exception {
		start();
		// Encrypting with nothing checked must toast not_selected, and compressing two checked
		// rows can_only_operate_single; neither reloads the list, so refresh is false.
		press(R.id.btnEncryption, false);
		assertEquals(browser.getString(R.string.not_selected), ShadowToast.getTextOfLatestToast());
		check(lv, "b.txt");
		check(lv, "docs/");
		press(R.id.btnCompression, false);
		assertEquals(browser.getString(R.string.can_only_operate_single), ShadowToast.getTextOfLatestToast());

		// a new screen starts with nothing checked
		write(new File(root, "c.txt.flock"), "x");
		start();
		check(lv, "b.txt");
		// Decrypting a plain file, extracting a non-archive and encrypting a .flock file must each
		// toast their own message.
		press(R.id.btnDecryption, true);
		assertEquals(browser.getString(R.string.NOT_ENCRYPT_FILE_MESSAGE), ShadowToast.getTextOfLatestToast());
		check(lv, "b.txt");
		press(R.id.btnExtract, true);
		assertEquals(browser.getString(R.string.NOT_ZIP_FILE_MESSAGE), ShadowToast.getTextOfLatestToast());
		check(lv, "c.txt.flock");
		press(R.id.btnEncryption, true);
		assertEquals(browser.getString(R.string.THE_ENCRYPT_FILE_MESSAGE), ShadowToast.getTextOfLatestToast());
	}
}
