/*
 * Tests the plugin market screen PluginsActivity with its tab children, the package install and
 * remove receiver, and registration of installed plugins on first start. The helpers are static so
 * PluginDownloadTest can reuse them. installPackage registers a package with Robolectric's package
 * manager, startMarket opens the market flagged as started from inside, and newPluginsList waits
 * until the first tab's list has rows. The list and icons are loaded on background threads through
 * the proxy set in PluginServerSupport, so checks on them go through waitFor. Plugin rows are read
 * back through PluginsContentProvider or column().
 */
package com.dorvivia.g.applock2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TwoLineListItem;

import org.robolectric.RuntimeEnvironment;

import com.dorvivia.cr.bean.AppPlugin;
import com.dorvivia.cr.plugs.PluginsContentProvider;
import com.dorvivia.cr.utils.Constant;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PluginMarketTest extends PluginServerSupport {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Sets only the package name, version code and label. The label goes in nonLocalizedLabel so
	 * that no string resource is needed.
	 */
	static void installPackage(String pkg, int versionCode, String label) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		info.applicationInfo = new ApplicationInfo();
		info.applicationInfo.packageName = pkg;
		info.applicationInfo.nonLocalizedLabel = label;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/**
	 * With EXTRA_START_FROM_INNER set to true, the market does not start the secret prompt that
	 * marketAsksForSecretUnlessStartedFromInside expects. setup() runs the activity through
	 * create, start and resume.
	 */
	static PluginsActivity startMarket() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), PluginsActivity.class);
		intent.putExtra(Constant.EXTRA_START_FROM_INNER, true);
		return Robolectric.buildActivity(PluginsActivity.class, intent).setup().get();
	}

	/**
	 * Tab "0" is the child activity kept by the market's LocalActivityManager, and the list lives
	 * in that child's window. The adapter and its rows arrive asynchronously, so the helper waits
	 * for both.
	 */
	static ListView newPluginsList(PluginsActivity market) throws InterruptedException {
		Activity child = market.getLocalActivityManager().getActivity("0");
		final ListView list = (ListView) child.getWindow().getDecorView().findViewById(R.id.newPlugsListView);
		waitFor(() -> list.getAdapter() != null && list.getChildCount() > 0);
		return list;
	}

	/**
	 * Returns the drawable resource id of the promotion icon, or 0 when the icon is not visible,
	 * so a row's badge can be compared against an int array where 0 means no badge.
	 */
	private static int badge(View row) {
		ImageView promotion = (ImageView) row.findViewById(R.id.promotionIcon);
		return promotion.getVisibility() == View.VISIBLE ? shadowOf(promotion.getDrawable()).getCreatedFromResId() : 0;
	}

	@Test
	public void marketListsServerPluginsSortedWithBadgesAndIcons() throws Exception {
		PluginsActivity market = startMarket();
		ListView list = newPluginsList(market);

		// The fetched plugin list must be cached as last_plugins.xml in the cache folder.
		assertTrue(new File(app.getCacheDir(), "last_plugins.xml").exists());
		assertEquals(3, list.getAdapter().getCount());
		// weight 10 first, then the one published now (weight 1 + 5), then weight 3
		String[] names = { "Photo Hider", "Contact Lock", "App Hider" };
		int[] badges = { R.drawable.promotion_hot, R.drawable.promotion_new, 0 };
		for (int i = 0; i < 3; i++) {
			View row = list.getChildAt(i);
			TwoLineListItem name = (TwoLineListItem) row.findViewById(R.id.plugsName);
			assertEquals(names[i], name.getText1().getText().toString());
			assertEquals(badges[i], badge(row));
		}
		assertEquals("Version:1.3  Free",
				((TwoLineListItem) list.getChildAt(0).findViewById(R.id.plugsName)).getText2().getText().toString());
		final ImageView icon = (ImageView) list.getChildAt(0).findViewById(R.id.plugsIcon);
		// Icons load in the background, so the test waits until the first row's icon is no longer
		// the unknown placeholder.
		waitFor(() -> shadowOf(icon.getDrawable()).getCreatedFromResId() != R.drawable.unknown);

		// tapping a row opens the market and records the plugin
		list.performItemClick(list.getChildAt(1), 1, -1);
		// Tapping row 1 starts ACTION_VIEW in the com.android.vending package, with the plugin's
		// apk URL on the test host as its data.
		Intent market1 = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market1.getAction());
		assertEquals("com.android.vending", market1.getComponent().getPackageName());
		assertEquals(Uri.parse("http://plugins.example/files/com.dorvivia.g.lockcontact.apk"), market1.getData());
		AppPlugin recorded = new PluginsContentProvider(app).loadAppPlug("com.dorvivia.g.lockcontact");
		assertNotNull(recorded);
		// The tapped plugin is saved with status -1.
		assertEquals(-1, recorded.getStatus());
	}

	@Test
	public void marketAsksForSecretUnlessStartedFromInside() {
		// Started without the inner flag, the market starts another activity with what=1, which
		// the test takes as the secret prompt.
		Robolectric.buildActivity(PluginsActivity.class,
				new Intent(app, PluginsActivity.class)).setup();
		Intent asked = shadowOf(app).getNextStartedActivity();
		assertNotNull(asked);
		assertEquals(1, asked.getIntExtra("what", 0));
	}

	@Test
	public void myPluginsTabShowsInstalledWithUpdateAndDelete() throws Exception {
		installPackage("com.mm.ph1", 1, "Photo Hider");
		PluginsContentProvider db = new PluginsContentProvider(app);
		db.insertPlugins("com.mm.ph1", 1, 1, 3, "", 1, 1, 2);
		// a plugin uninstalled behind the app's back is listed by its package name
		db.insertPlugins("com.mm.gone", 1, 1, 1, "", -1, 1, 2);
		PluginsActivity market = startMarket();
		// Clicking the second tab indicator brings up child "1", the installed-plugins list.
		LinearLayout tabs = (LinearLayout) market.findViewById(android.R.id.tabs);
		tabs.getChildAt(1).performClick();
		Activity child = market.getLocalActivityManager().getActivity("1");
		final ListView list = (ListView) child.getWindow().getDecorView().findViewById(R.id.installedPlugsListView);
		// Four rows are expected: the two built-in entries and the two inserted plugins. A plugin
		// whose package is not installed shows its package name in place of a label.
		waitFor(() -> list.getChildCount() == 4);
		assertEquals("com.mm.gone", ((TextView) list.getChildAt(3).findViewById(R.id.plugsName)).getText().toString());

		// the two built-in rows, then the plugins
		assertEquals(app.getString(R.string.app_lock), ((TextView) list.getChildAt(0).findViewById(R.id.plugsName)).getText().toString());
		assertEquals(app.getString(R.string.file_lock), ((TextView) list.getChildAt(1).findViewById(R.id.plugsName)).getText().toString());
		View row = list.getChildAt(2);
		assertEquals("Photo Hider", ((TextView) row.findViewById(R.id.plugsName)).getText().toString());
		// The built-in App Lock row has update and delete disabled, while an installed plugin's
		// row has both enabled.
		assertFalse(list.getChildAt(0).findViewById(R.id.updateButton).isEnabled());
		assertFalse(list.getChildAt(0).findViewById(R.id.deleteButton).isEnabled());
		assertTrue(row.findViewById(R.id.updateButton).isEnabled());
		assertTrue(row.findViewById(R.id.deleteButton).isEnabled());

		shadowOf(app).clearNextStartedActivities();
		// Update opens the market details URI for the package, and delete starts ACTION_DELETE on
		// a package: URI.
		row.findViewById(R.id.updateButton).performClick();
		Intent update = shadowOf(app).getNextStartedActivity();
		assertEquals(Uri.parse("market://details?id=com.mm.ph1"), update.getData());
		row.findViewById(R.id.deleteButton).performClick();
		Intent delete = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals(Uri.parse("package:com.mm.ph1"), delete.getData());
	}

	@Test
	public void packageAddedAndRemovedUpdateThePluginRow() throws Exception {
		PluginsContentProvider db = new PluginsContentProvider(app);
		// The row starts with status -1 while the package is installed at version 3, and an empty
		// apk is left in updateDir. The three changes checked after the broadcast come from those
		// differences.
		int id = (int) db.insertPlugins("com.mm.ph1", 1, 1, 1, "u", -1, 0, 2);
		installPackage("com.mm.ph1", 3, "Photo Hider");
		File apk = new File(updateDir(), "com.mm.ph1.apk");
		apk.getParentFile().mkdirs();
		assertTrue(apk.createNewFile());
		final List<Integer> heard = new ArrayList<Integer>();
		((ContextValues) app).setDownloadServiceCallback(new Handler(Looper.getMainLooper()) {
			public void handleMessage(android.os.Message msg) {
				heard.add(msg.what);
			}
		});

		Intent added = new Intent(Intent.ACTION_PACKAGE_ADDED, Uri.parse("package:com.mm.ph1"));
		List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(added);
		assertEquals(1, receivers.size());
		// Robolectric matches but does not deliver the manifest receiver for this system broadcast
		receivers.get(0).onReceive(app, added);
		// Waits for message 127. After it, the row's status is 1, its version is copied from the
		// installed package (3), and the downloaded apk is deleted.
		waitFor(() -> heard.contains(127));
		assertEquals(1, db.loadAppPlug(id).getStatus());
		assertEquals(3, column("com.mm.ph1", "version"));
		assertFalse(apk.exists());

		// A removal sets the status back to -1 and the updatable flag to 1.
		receivers.get(0).onReceive(app, new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:com.mm.ph1")));
		assertEquals(-1, db.loadAppPlug(id).getStatus());
		assertEquals(1, db.loadAppPlug(id).getUpdatable());
	}

	@Test
	public void firstStartRegistersInstalledPluginPackages() throws Exception {
		installPackage("com.mm.ph1", 2, "Photo Hider");
		installPackage("com.mm.plugins.contactsprotect", 1, "Contacts");
		installPackage("com.other.app", 1, "Other");
		Intent intent = new Intent(app, MainInterface.class);
		intent.putExtra(Constant.EXTRA_START_FROM_INNER, true);
		// Setting up MainInterface from inside registers the installed plugin packages with their
		// category ids (1 for com.mm.ph1, 3 for contactsprotect). The unrelated package gets no
		// row.
		Robolectric.buildActivity(MainInterface.class, intent).setup();

		PluginsContentProvider db = new PluginsContentProvider(app);
		assertEquals(1, db.loadAppPlug("com.mm.ph1").getCategoryId());
		assertEquals(3, db.loadAppPlug("com.mm.plugins.contactsprotect").getCategoryId());
		assertNull(db.loadAppPlug("com.other.app"));
	}
}
