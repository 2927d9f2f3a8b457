/*
 * Drives the app-lock screens of MainActivity under Robolectric, using one launcher app registered
 * under MAIL. The tests cover protecting that app from the all-apps tab and managing it from the
 * protected-apps grid through its item menu. They also cover the back paths, the title menu and
 * the settings page, and a package that has two launcher rows. The helpers register launcher
 * entries with the shadow package manager, open the second tab and wait for its list, choose an
 * item in the latest alert dialog, and find a package's row.
 */
package com.dorvivia.g.applock2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvivia.cr.utils.CustomDialog;
import com.google.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppLockScreenTest {

	private static final String MAIL = "com.example.mail";
	private Application app;

	@Before
	public void installMailApp() {
		app = RuntimeEnvironment.getApplication();
		// Registering before each test means every MainActivity built afterwards finds the mail
		// app among the launcher apps.
		addLauncher(MAIL + ".Inbox");
	}

	void addLauncher(String activity) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = MAIL;
		info.activityInfo.name = activity;
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = MAIL;
		info.nonLocalizedLabel = "Mail";
		// The entry answers only a MAIN query with the LAUNCHER category, so a differently formed
		// query would not see it.
		Intent launcher = new Intent(Intent.ACTION_MAIN, null);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(launcher, info);
	}

	static ListView allAppsList(MainActivity main) throws InterruptedException {
		((LinearLayout) main.findViewById(android.R.id.tabs)).getChildAt(1).performClick();
		// Each tab is a hosted activity, and clicking tab child 1 brings up the one registered
		// under the id "1".
		ManageApplications all = (ManageApplications) main.getLocalActivityManager().getActivity("1");
		// The list adapter is set only after the apps are loaded, so the helper waits for it
		// before returning the list.
		PluginServerSupport.waitFor(() -> all.getListAdapter() != null);
		return all.getListView();
	}

	static void chooseItem(int which) {
		// Idling the main looper first lets the dialog opened by the last click show before it is
		// fetched.
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(dialog).clickOnItem(which);
	}

	static int rowOf(ListView list, String packageName) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (packageName.equals(((ResolveInfo) list.getAdapter().getItem(i)).activityInfo.packageName)) {
				return i;
			}
		}
		// A package that is not listed fails the test, with the package name as the message.
		throw new AssertionError(packageName);
	}

	@Test
	public void protectAppInSecondTabThenManageItInFirst() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The ad container must already hold an ad view as its first child once setup is done.
		assertTrue(((LinearLayout) main.findViewById(R.id.adView)).getChildAt(0) instanceof AdView);
		HeiderAppListActivity locked = (HeiderAppListActivity) main.getLocalActivityManager().getActivity("0");
		GridView grid = (GridView) locked.findViewById(R.id.appgrid);
		// apps.db starts with the app itself
		assertEquals(1, grid.getAdapter().getCount());
		// A grid cell is a TextView showing the app's label, here the app's own name.
		TextView cell = (TextView) grid.getAdapter().getView(0, null, grid);
		assertEquals(app.getString(R.string.app_name), cell.getText().toString());

		// second tab: every launcher app, the protected ones checked
		ListView list = allAppsList(main);
		int mail = rowOf(list, MAIL);
		View row = list.getAdapter().getView(mail, null, list);
		CheckBox check = (CheckBox) row.findViewById(R.id.pick_row_check);
		assertTrue(!check.isChecked());
		View own = list.getAdapter().getView(rowOf(list, app.getPackageName()), null, list);
		assertTrue(((CheckBox) own.findViewById(R.id.pick_row_check)).isChecked());
		// Clicking an unchecked row protects the package and ticks the check box of that same row
		// view, which is why check is read again.
		list.performItemClick(row, mail, mail);
		assertTrue(check.isChecked());

		// shown again, the first tab holds the newly protected app
		((LinearLayout) main.findViewById(android.R.id.tabs)).getChildAt(0).performClick();
		// Returning to tab 0 refreshes it, so the grid now holds two protected apps in an order
		// the test does not fix; pos locates the mail app.
		assertEquals(2, grid.getAdapter().getCount());
		int pos = MAIL.equals(((ResolveInfo) grid.getAdapter().getItem(0)).activityInfo.packageName) ? 0 : 1;
		ProtectedAppProvider pap = new ProtectedAppProvider(app);

		// unlock interval: 5 minutes is checked, choose 10
		locked.onItemClick(grid, null, pos, 0);
		chooseItem(2);
		AlertDialog interval = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(0, interval.getListView().getCheckedItemPosition());
		shadowOf(interval).clickOnItem(1);
		// Choice 1 of the interval list is 10 minutes, stored in milliseconds: 10 × 60 × 1000 =
		// 600000.
		assertEquals(600000, pap.getInterval(MAIL));

		// lock again now
		pap.updateFlag(MAIL, 1);
		locked.onItemClick(grid, null, pos, 0);
		chooseItem(3);
		assertEquals(0, pap.getFlag(MAIL));

		// remove the lock: the row goes and LockService reloads
		locked.onItemClick(grid, null, pos, 0);
		chooseItem(1);
		assertEquals(1, grid.getAdapter().getCount());
		assertEquals(LockService.class.getName(),
				shadowOf(app).getNextStartedService().getComponent().getClassName());
		// The old row view still shows checked, so clicking it again unchecks it.
		list.performItemClick(row, mail, mail);
		assertTrue(!check.isChecked());

		// open: starts the app without the lock
		locked.onItemClick(grid, null, 0, 0);
		chooseItem(0);
		assertTrue(LockPatternUtils.isLockOpenApp);
		// The open action sets the static isLockOpenApp flag and starts MainInterface with
		// FLAG_ACTIVITY_NEW_TASK, checked by masking the intent's flags.
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(MainInterface.class.getName(), open.getComponent().getClassName());
		assertTrue((open.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
	}

	@Test
	public void backAndTitleBackReturnHome() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The title back button and the back key must both start MainInterface with
		// start_from_inner true, and the back key also finishes the activity.
		main.findViewById(R.id.titleBackBtn).performClick();
		Intent home = shadowOf(main).getNextStartedActivity();
		assertEquals(MainInterface.class.getName(), home.getComponent().getClassName());
		// The default of false means a missing extra fails the check.
		assertTrue(home.getBooleanExtra("start_from_inner", false));
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(main).getNextStartedActivity().getBooleanExtra("start_from_inner", false));
		assertTrue(main.isFinishing());
	}

	@Test
	public void appLockMenuAndSettings() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		View menuBtn = main.findViewById(R.id.menuBtn);
		// HomeTest.menuItem returns a title-menu item by index: item 1 shares through a chooser
		// wrapping ACTION_SEND, and item 0 opens the settings page.
		HomeTest.menuItem(menuBtn, 1).performClick();
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		assertEquals(Intent.ACTION_SEND, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
		HomeTest.menuItem(menuBtn, 0).performClick();
		Intent settings = shadowOf(main).getNextStartedActivity();
		assertEquals(AppLockSettingActivity.class.getName(), settings.getComponent().getClassName());

		// The recorded settings intent itself builds the page, so any extras it carries reach the
		// page.
		AppLockSettingActivity page = Robolectric.buildActivity(AppLockSettingActivity.class, settings).setup().get();
		assertTrue(((LinearLayout) page.findViewById(R.id.adView)).getChildAt(0) instanceof AdView);
		ListView list = (ListView) page.findViewById(R.id.searchList);
		View errorRow = list.getAdapter().getView(0, null, list);
		errorRow.performClick();
		// The first click on row 0 stores true for FalseError in the LockPattern preferences and
		// shows a note dialog; the second click toggles it back.
		assertTrue(app.getSharedPreferences("LockPattern", Context.MODE_PRIVATE).getBoolean("FalseError", false));
		CustomDialog note = (CustomDialog) ShadowDialog.getLatestDialog();
		assertEquals(app.getString(R.string.error_note),
				((TextView) note.findViewById(R.id.message)).getText().toString());
		errorRow.performClick();
		// With a default of true, this passes only when false is actually stored.
		assertTrue(!app.getSharedPreferences("LockPattern", Context.MODE_PRIVATE).getBoolean("FalseError", true));

		list.getAdapter().getView(1, null, list).performClick();
		AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
		// Row 1 opens an alert whose message is the help text.
		assertEquals(app.getString(R.string.help), shadowOf(about).getMessage().toString());

		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(MainActivity.class.getName(),
				shadowOf(page).getNextStartedActivity().getComponent().getClassName());
		assertTrue(page.isFinishing());
	}

	@Test
	public void uncheckingAPackageWithTwoLauncherRowsUnprotectsBoth() throws Exception {
		// A second launcher activity in the same package gives the all-apps list two rows for one
		// package.
		addLauncher(MAIL + ".Outbox");
		ListView list = allAppsList(Robolectric.buildActivity(MainActivity.class).setup().get());
		int inbox = rowOf(list, MAIL);
		// The Outbox row is taken to follow Inbox directly, since rowOf returns the first match.
		int outbox = inbox + 1;
		View inboxRow = list.getAdapter().getView(inbox, null, list);
		View outboxRow = list.getAdapter().getView(outbox, null, list);
		// both rows are drawn unchecked, so each tap protects the package once more
		list.performItemClick(inboxRow, inbox, inbox);
		list.performItemClick(outboxRow, outbox, outbox);
		// unchecking one row unprotects the package, and the other row shows it
		list.performItemClick(inboxRow, inbox, inbox);
		View again = list.getAdapter().getView(outbox, null, list);
		assertTrue(!((CheckBox) again.findViewById(R.id.pick_row_check)).isChecked());
	}
}
