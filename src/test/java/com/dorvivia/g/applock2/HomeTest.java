/*
 * Drives the home screen MainInterface through its tabs, plugin grids, title-bar menu and back
 * key, checking the intents it fires through Robolectric's shadow of the activity. Helpers locate
 * the grid inside each tab page, render adapter items to read their labels or click them, and open
 * the popup menu. findText searches a view tree for a label. Some tests seed the package manager
 * before or during a run: one installs an older package so the home offers to remove it, and
 * another controls whether a chooser activity resolves.
 */
package com.dorvivia.g.applock2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.ViewAnimator;

import com.dorvivia.cr.utils.CustomDialog;
import com.dorvivia.g.encrypt.EncryptMD5;
import com.dorvivia.g.lockfile2.FileManagerActivity;
import com.google.ads.AdView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

	/**
	 * Every test starts the home with start_from_inner true, the same extra the home passes on
	 * when it opens the plugin list; setup runs the activity through create, start and resume.
	 */
	static ActivityController<MainInterface> startHome() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainInterface.class);
		intent.putExtra("start_from_inner", true);
		return Robolectric.buildActivity(MainInterface.class, intent).setup();
	}

	static GridView grid(MainInterface home, int tab) {
		// Tab pages are children of the tabcontent ViewAnimator in tab order, and each page's
		// first child is its GridView; tab 2, for example, yields the Utility tools grid.
		ViewAnimator content = (ViewAnimator) home.findViewById(android.R.id.tabcontent);
		return (GridView) ((ViewGroup) content.getChildAt(tab)).getChildAt(0);
	}

	static String label(GridView grid, int position) {
		// Renders a fresh item view with no recycled view, so the label comes from the adapter
		// rather than from what is on screen.
		View item = grid.getAdapter().getView(position, null, grid);
		return ((TextView) item.findViewById(R.id.plugsName)).getText().toString();
	}

	static void click(GridView grid, int position) {
		// Fires the grid's item-click listener with a freshly rendered view and an id of 0, which
		// the click handlers tested here accept.
		grid.performItemClick(grid.getAdapter().getView(position, null, grid), position, 0);
	}

	/** Opens the title-bar menu and gives its item i: rows and dividers alternate. */
	static View menuItem(View menuBtn, int i) {
		// lets the closing animation of the last use end
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		menuBtn.performClick();
		// Runs posted work so the popup is showing before it is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		assertTrue(popup.isShowing());
		// For example, item 1 is child 2 and item 3 is child 6.
		return ((ViewGroup) popup.getContentView()).getChildAt(2 * i);
	}

	@Test
	public void firstStartShowsTabsWithPluginsAndOpensThem() {
		MainInterface home = startHome().get();
		Application app = RuntimeEnvironment.getApplication();
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);
		// A first start stores a default password, the MD5 of "1234", and mode "0".
		assertEquals(EncryptMD5.setMD5("1234"), sp.getString("password", ""));
		assertEquals("0", sp.getString("password_mode", ""));
		// the stored version code differed from the app's: the explain dialog
		CustomDialog explain = (CustomDialog) ShadowDialog.getLatestDialog();
		assertTrue(explain.isShowing());
		assertEquals(app.getString(R.string.explain_content),
				((TextView) explain.findViewById(R.id.message)).getText().toString());
		explain.findViewById(R.id.button1).performClick();
		assertTrue(!explain.isShowing());

		LinearLayout tabs = (LinearLayout) home.findViewById(android.R.id.tabs);
		assertEquals("Applications", ((TextView) tabs.getChildAt(0)).getText());
		assertEquals("Contacts", ((TextView) tabs.getChildAt(1)).getText());
		assertEquals("Utility tools", ((TextView) tabs.getChildAt(2)).getText());
		GridView apps = grid(home, 0);
		// The Applications grid holds the app lock plugin plus a "more" entry; the entry's text is
		// read from the item's second child instead of plugsName.
		assertEquals(2, apps.getAdapter().getCount());
		assertEquals(app.getString(R.string.app_lock), label(apps, 0));
		assertEquals(app.getString(R.string.more), ((TextView) ((ViewGroup) apps.getAdapter()
				.getView(1, null, apps)).getChildAt(1)).getText().toString());
		assertTrue(((LinearLayout) home.findViewById(R.id.adView)).getChildAt(0) instanceof AdView);

		// a tab tap shows the Utility tools tab with the file lock
		tabs.getChildAt(2).performClick();
		ViewAnimator content = (ViewAnimator) home.findViewById(android.R.id.tabcontent);
		// The tab tap switches the animator to the same index as the tab, here 2.
		assertEquals(2, content.getDisplayedChild());
		GridView tools = grid(home, 2);
		assertEquals(app.getString(R.string.file_lock), label(tools, 0));
		click(tools, 0);
		Intent fileLock = shadowOf(home).getNextStartedActivity();
		assertEquals("com.dorvivia.g.lockfile2.PLUGS.MAIN", fileLock.getAction());
		assertEquals(FileManagerActivity.class.getName(),
				app.getPackageManager().resolveActivity(fileLock, 0).activityInfo.name);
		// Launching a plugin finishes the home, yet the later clicks on the Applications grid
		// still record started intents.
		assertTrue(home.isFinishing());

		click(apps, 0);
		Intent appLock = shadowOf(home).getNextStartedActivity();
		assertEquals("com.dorvivia.g.applock2.PLUGS.MAIN", appLock.getAction());
		assertEquals(MainActivity.class.getName(),
				app.getPackageManager().resolveActivity(appLock, 0).activityInfo.name);

		click(apps, 1);
		Intent more = shadowOf(home).getNextStartedActivity();
		assertEquals(PluginsActivity.class.getName(), more.getComponent().getClassName());
		assertTrue(more.getBooleanExtra("start_from_inner", false));
	}

	@Test
	public void flingSwitchesTabsAndBackTwiceGoesHome() {
		ActivityController<MainInterface> controller = startHome();
		MainInterface home = controller.get();
		GridView apps = grid(home, 0);
		long t = SystemClock.uptimeMillis();
		// Four events 20 ms apart move from x 400 to 100 at a fixed y of 100, a 300 px leftward
		// drag in 60 ms, which moves the display from tab 0 to tab 1.
		float[] xs = { 400, 300, 200, 100 };
		for (int i = 0; i < xs.length; i++) {
			// The first event is ACTION_DOWN, the last ACTION_UP, and the two in between
			// ACTION_MOVE.
			int action = i == 0 ? MotionEvent.ACTION_DOWN
					: i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			apps.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, xs[i], 100, 0));
		}
		assertEquals(1, ((ViewAnimator) home.findViewById(android.R.id.tabcontent)).getDisplayedChild());

		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals(home.getString(R.string.exit_tips), ShadowToast.getTextOfLatestToast());
		// The first back press only warns with a toast; a second press is needed to leave.
		assertTrue(!home.isFinishing());
		home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Leaving starts an intent in the HOME category rather than just finishing.
		Intent homeIntent = shadowOf(home).getNextStartedActivity();
		assertTrue(homeIntent.hasCategory(Intent.CATEGORY_HOME));
		assertTrue(home.isFinishing());
		controller.pause().stop();
	}

	@Test
	public void oldAppLockInstalledOffersUninstall() {
		PackageInfo old = new PackageInfo();
		old.packageName = "com.dorvivia.g.applock";
		old.applicationInfo = new ApplicationInfo();
		old.applicationInfo.packageName = old.packageName;
		// The old package is installed before the home starts, since the home looks for it while
		// the activity is set up.
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(old);
		MainInterface home = startHome().get();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(home.getString(R.string.del_shuoming),
				shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idles the main looper after the click so the uninstall intent has been started.
		shadowOf(Looper.getMainLooper()).idle();
		Intent delete = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		// The data URI names the old package, so the uninstaller targets it rather than this app.
		assertEquals("package:com.dorvivia.g.applock", delete.getDataString());
	}

	@Test
	public void homeMenuOpensSettingPluginsFeedbackAndHelp() {
		Application app = RuntimeEnvironment.getApplication();
		MainInterface home = startHome().get();
		View menuBtn = home.findViewById(R.id.menuBtn);

		menuItem(menuBtn, 0).performClick();
		assertEquals(Setting.class.getName(),
				shadowOf(home).getNextStartedActivity().getComponent().getClassName());

		menuItem(menuBtn, 1).performClick();
		Intent plugins = shadowOf(home).getNextStartedActivity();
		assertEquals(PluginsActivity.class.getName(), plugins.getComponent().getClassName());
		// Menu item 1 opens the same plugin list as the grid's more entry, also with
		// start_from_inner.
		assertTrue(plugins.getBooleanExtra("start_from_inner", false));

		// no mail application
		shadowOf(app).checkActivities(true);
		// With checkActivities on, Robolectric makes starting an intent nothing resolves throw,
		// and the feedback item answers that with this toast.
		menuItem(menuBtn, 2).performClick();
		assertEquals(app.getString(R.string.email_application_not_found), ShadowToast.getTextOfLatestToast());
		// with the system's chooser: it offers the mail, which holds the app's name, version,
		// channel code, model and Android version
		ResolveInfo chooserActivity = new ResolveInfo();
		chooserActivity.activityInfo = new android.content.pm.ActivityInfo();
		chooserActivity.activityInfo.packageName = "android";
		chooserActivity.activityInfo.name = "com.android.internal.app.ChooserActivity";
		// Registering an activity for ACTION_CHOOSER lets the chooser intent resolve, so it is
		// started instead of failing.
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_CHOOSER), chooserActivity);
		menuItem(menuBtn, 2).performClick();
		Intent chooser = shadowOf(home).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual ACTION_SEND intent in EXTRA_INTENT.
		Intent feedback = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, feedback.getAction());
		String body = feedback.getStringExtra(Intent.EXTRA_TEXT);
		assertTrue(body, body.contains(app.getString(R.string.app_name)) && body.contains(":2.0")
				&& body.contains(":0\r\n") && body.contains(android.os.Build.MODEL)
				&& body.contains(android.os.Build.VERSION.RELEASE));
		// Restores the default so the help item's start is not checked for a resolving activity.
		shadowOf(app).checkActivities(false);

		menuItem(menuBtn, 3).performClick();
		Intent help = shadowOf(home).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());

		// the help page shows the help text; back returns to the home
		HelpActivity helpPage = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		assertNotNull(findText(helpPage.getWindow().getDecorView(), app.getString(R.string.help)));
		helpPage.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(shadowOf(helpPage).getNextStartedActivity().getBooleanExtra("start_from_inner", false));
		assertTrue(helpPage.isFinishing());
	}

	/**
	 * Depth-first search of the view tree for a TextView whose text equals the given string
	 * exactly. It returns the first match in child order, or null when none exists. Buttons match
	 * too, since they are TextViews.
	 */
	static TextView findText(View view, String text) {
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
			return (TextView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				TextView found = findText(((ViewGroup) view).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
