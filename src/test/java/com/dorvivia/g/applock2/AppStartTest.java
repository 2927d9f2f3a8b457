/*
 * Walks the app from its launcher activity under Robolectric, with native graphics so that real
 * pixels are drawn. MainInterface starts Password for validation; the test types the code, hands
 * the result back, dismisses any explanation dialog, and checks the texts of the home and
 * utility-tools tabs. Each screen shown is printed and saved as a screenshot. A second test
 * creates every activity listed in the manifest.
 */
package com.dorvivia.g.applock2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvivia.cr.utils.Constant;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: the stand-in server, then the app at its launcher activity as a user meets it. It
 * types 1234 on the unlock screen, prints the texts of each screen and writes a screenshot of each
 * to target/start-*.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartTest extends PluginServerSupport {

	@Test
	public void startUnlocksWith1234AndShowsTheHome() throws Exception {
		ActivityController<MainInterface> controller = Robolectric.buildActivity(MainInterface.class).setup();
		MainInterface home = controller.get();
		// Setting up the home must first start Password, so the home opens locked.
		Intent validate = shadowOf(home).getNextStartedActivity();
		assertEquals(Password.class.getName(), validate.getComponent().getClassName());

		Password unlock = Robolectric.buildActivity(Password.class, validate).setup().get();
		show("unlock", unlock);
		// The clicks follow the keypad order 1, 2, 3, 4, then ok, so the code is submitted after
		// its four digits.
		for (int id : new int[] { R.id.digit1, R.id.digit2, R.id.digit3, R.id.digit4, R.id.ok }) {
			unlock.findViewById(id).performClick();
		}
		assertEquals(Constant.RESULT_CODE_PASSED, shadowOf(unlock).getResultCode());
		assertTrue(unlock.isFinishing());

		// Pausing around receiveResult follows the platform's order, in which the caller gets
		// onActivityResult while paused and then onResume.
		controller.pause();
		shadowOf(home).receiveResult(validate, shadowOf(unlock).getResultCode(), shadowOf(unlock).getResultIntent());
		controller.resume();
		// A passed result must not start validation a second time.
		assertNull(shadowOf(home).getNextStartedActivity());
		shadowOf(Looper.getMainLooper()).idle();
		Dialog explain = ShadowDialog.getLatestDialog();
		// The dialog may not appear, so it is dismissed through button1 only when it is showing.
		if (explain != null && explain.isShowing()) {
			System.out.println("== dialog: " + texts(explain.getWindow().getDecorView()));
			explain.findViewById(R.id.button1).performClick();
		}
		List<String> seen = show("home", home);
		// The app-lock label must come after at least one other text, and the last text seen must
		// be the more label.
		int apps = seen.indexOf(home.getString(R.string.app_lock));
		assertTrue(seen.containsAll(List.of("Applications", "Contacts", "Utility tools")));
		assertTrue(apps > 0);
		assertEquals(home.getString(R.string.more), seen.get(seen.size() - 1));

		((ViewGroup) home.findViewById(android.R.id.tabs)).getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		seen = show("utility-tools", home);
		assertTrue(seen.contains(home.getString(R.string.file_lock)));
		assertEquals(home.getString(R.string.more), seen.get(seen.size() - 1));
	}

	@Test
	public void everyActivityOfTheManifestIsCreated() throws Exception {
		PackageManager pm = RuntimeEnvironment.getApplication().getPackageManager();
		ActivityInfo[] activities = pm.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(),
				PackageManager.GET_ACTIVITIES).activities;
		// The count is fixed at 21 manifest activities, so adding or removing one fails here.
		assertEquals(21, activities.length);
		for (ActivityInfo info : activities) {
			// the PayPal stand-in's checkout screen only opens from DonateActivity's checkout
			if (!info.name.startsWith("com.paypal"))
				Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class)).create();
		}
	}

	/** Prints the shown texts of the activity's screen and writes its screenshot. */
	private List<String> show(String name, Activity activity) throws Exception {
		shadowOf(Looper.getMainLooper()).idle();
		View decor = activity.getWindow().getDecorView();
		List<String> seen = texts(decor);
		System.out.println("== " + name + " (" + activity.getClass().getSimpleName() + "): " + seen);
		// The bitmap takes the decor view's laid-out size; a zero width or height would make
		// createBitmap throw.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		// The path is relative to the working directory, so target/ ends up wherever the test
		// runs.
		File png = new File("target", "start-" + name + ".png");
		png.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("   screenshot: " + png.getAbsolutePath());
		return seen;
	}

	private static List<String> texts(View view) {
		List<String> seen = new ArrayList<String>();
		// isShown also checks ancestors, so a hidden view adds nothing and neither does anything
		// inside it.
		if (!view.isShown()) {
			return seen;
		}
		// A view is added before its children, so the texts come in depth-first order, which the
		// index checks above depend on.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			seen.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				seen.addAll(texts(group.getChildAt(i)));
			}
		}
		return seen;
	}
}
