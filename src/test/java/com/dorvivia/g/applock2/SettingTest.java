/*
 * Tests the Setting activity. Its list rows toggle preferences or start other screens, and its
 * dialogs cover the security question, password change, password mode, calculator switch and hint.
 * Each test gets a fresh Setting built in openSettings and reads the default shared preferences.
 * tap() produces a row by asking the adapter for the view and clicking it. Actions that change the
 * password first go through the validation screen, which passValidation passes.
 */
package com.dorvivia.g.applock2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.dorvivia.g.encrypt.EncryptMD5;
import com.google.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingTest {

	private Application app;
	private SharedPreferences sp;
	/**
	 * Kept so that passValidation can move the activity through pause, stop and restart around the
	 * result.
	 */
	private ActivityController<Setting> controller;
	private Setting setting;

	@Before
	public void openSettings() {
		app = RuntimeEnvironment.getApplication();
		sp = PreferenceManager.getDefaultSharedPreferences(app);
		controller = Robolectric.buildActivity(Setting.class).setup();
		setting = controller.get();
	}

	/** Taps row position of the list with id listId. */
	private void tap(int listId, int position) {
		ListView list = (ListView) setting.findViewById(listId);
		// The row view comes straight from the adapter with no convertView, so a row can be tapped
		// whether or not the ListView has laid it out. Only a click listener on the row view
		// itself is exercised.
		list.getAdapter().getView(position, null, list).performClick();
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	/** Returns the request the validation screen was started for, then passes it. */
	private int passValidation() {
		// The next activity started for a result must be validation with what=3. The activity is
		// paused and stopped before result 200 is delivered and restarted afterwards, as happens
		// while the validation screen covers it. Returning the request code lets each test check
		// which action asked for validation, for example 102 for a digital password and 103 for
		// gesture mode.
		org.robolectric.shadows.ShadowActivity.IntentForResult validate = shadowOf(setting)
				.getNextStartedActivityForResult();
		assertEquals(3, validate.intent.getIntExtra("what", 0));
		controller.pause().stop();
		// Setting must not finish itself while it waits for validation.
		assertTrue(!setting.isFinishing());
		shadowOf(setting).receiveResult(validate.intent, 200, null);
		controller.restart();
		return validate.requestCode;
	}

	@Test
	public void switchesStoreTheirSettings() {
		assertTrue(((LinearLayout) setting.findViewById(R.id.adView)).getChildAt(0) instanceof AdView);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Row 0 of searchList clears both autolock and notifybar, shows the appclose toast and
		// starts LockService. A second tap sets both again and posts notification 0, which row 1
		// then cancels.
		tap(R.id.searchList, 0);
		assertTrue(!sp.getBoolean("autolock", true) && !sp.getBoolean("notifybar", true));
		assertEquals(app.getString(R.string.appclose), toast());
		assertEquals(LockService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		tap(R.id.searchList, 0);
		assertTrue(sp.getBoolean("autolock", false) && sp.getBoolean("notifybar", false));
		assertNotNull(shadowOf(nm).getNotification(0));
		tap(R.id.searchList, 1);
		assertTrue(!sp.getBoolean("notifybar", true));
		assertNull(shadowOf(nm).getNotification(0));
		tap(R.id.searchList, 2);
		assertTrue(!sp.getBoolean("screenlock", true));

		AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		// Turning plugins_update_notification off leaves no alarm scheduled. Turning it back on
		// schedules one whose PendingIntent targets UpgradeNotificationExecutor.
		tap(R.id.searchList3, 1);
		assertTrue(!sp.getBoolean("plugins_update_notification", true));
		assertNull(shadowOf(am).getNextScheduledAlarm());
		tap(R.id.searchList3, 1);
		assertEquals(UpgradeNotificationExecutor.class.getName(), shadowOf(shadowOf(am).getNextScheduledAlarm()
				.operation).getSavedIntent().getComponent().getClassName());

		// Each of the three searchList4 rows turns its own key off; the default of true in the
		// check makes an unset key fail.
		String[] keys = { "SysAppManager", "InstalApp", "UninstallApp" };
		for (int i = 0; i < keys.length; i++) {
			tap(R.id.searchList4, i);
			assertTrue(keys[i], !sp.getBoolean(keys[i], true));
		}

		tap(R.id.searchList3, 2);
		assertEquals(DonateActivity.class.getName(),
				shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		tap(R.id.searchList3, 3);
		assertEquals("market://details?id=com.dorvivia.g.applock2",
				shadowOf(setting).getNextStartedActivity().getDataString());
		tap(R.id.searchList3, 4);
		Intent share = shadowOf(setting).getNextStartedActivity();
		// The share row starts a chooser whose EXTRA_INTENT is an ACTION_SEND intent.
		assertEquals(Intent.ACTION_SEND, ((Intent) share.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());

		// Back goes to MainInterface with start_from_inner set to true.
		setting.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent home = shadowOf(setting).getNextStartedActivity();
		assertEquals(MainInterface.class.getName(), home.getComponent().getClassName());
		assertTrue(home.getBooleanExtra("start_from_inner", false));
	}

	@Test
	public void securityQuestionNeedsQuestionAndAnswer() {
		tap(R.id.searchList, 3);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		TextView tips = (TextView) dialog.findViewById(R.id.tips);
		// The question is checked before the answer: an empty question produces question_is_null
		// even though the answer is also empty.
		dialog.findViewById(R.id.submitBtn).performClick();
		assertEquals(app.getString(R.string.input_error_question_is_null), tips.getText().toString());
		assertEquals(View.VISIBLE, tips.getVisibility());
		((EditText) dialog.findViewById(R.id.security_question)).setText("Pet?");
		dialog.findViewById(R.id.submitBtn).performClick();
		assertEquals(app.getString(R.string.input_error_answer_is_null), tips.getText().toString());
		((EditText) dialog.findViewById(R.id.security_answer)).setText("Rex");
		dialog.findViewById(R.id.submitBtn).performClick();
		assertTrue(!dialog.isShowing());
		assertEquals("Rex", sp.getString("security_answer", ""));

		// Reopening the dialog must show the saved question.
		tap(R.id.searchList, 3);
		dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Pet?", ((EditText) dialog.findViewById(R.id.security_question)).getText().toString());
	}

	@Test
	public void changeDigitalPasswordAfterConfirmingTheCurrentOne() {
		// Mode "0" makes row 0 of searchList2 only report that the digital password is already in
		// use.
		sp.edit().putString("password_mode", "0").commit();
		tap(R.id.searchList2, 0);
		assertEquals(app.getString(R.string.the_current_is_digitally), toast());

		tap(R.id.searchList2, 1);
		// Changing the password requires validation with request 102. An empty entry, then a
		// mismatch (5678 against 5679), each produce a toast. Only a matching pair is stored, as
		// its EncryptMD5 hash.
		assertEquals(102, passValidation());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		EditText first = (EditText) dialog.findViewById(R.id.edt_new_password);
		EditText second = (EditText) dialog.findViewById(R.id.edt_re_password);
		View ok = dialog.findViewById(R.id.ok);
		ok.performClick();
		assertEquals(app.getString(R.string.setting_newpassword_empty), toast());
		first.setText("5678");
		second.setText("5679");
		ok.performClick();
		assertEquals(app.getString(R.string.setting_not_match), toast());
		second.setText("5678");
		ok.performClick();
		assertEquals(app.getString(R.string.setting_password_success), toast());
		assertEquals(EncryptMD5.setMD5("5678"), sp.getString("password", ""));
		assertEquals("0", sp.getString("password_mode", ""));
		assertTrue(!dialog.isShowing());
	}

	@Test
	public void passwordModeGestureLeadsToChooseLockPattern() {
		tap(R.id.searchList1, 0);
		AlertDialog modes = ShadowAlertDialog.getLatestAlertDialog();
		// Item 1 of the mode dialog closes it, passes validation with request 103, starts
		// ChooseLockPattern and finishes Setting.
		shadowOf(modes).clickOnItem(1);
		assertTrue(!modes.isShowing());
		assertEquals(103, passValidation());
		assertEquals(ChooseLockPattern.class.getName(),
				shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		assertTrue(setting.isFinishing());
	}

	@Test
	public void calculatorSwitchAndHintOnlyInDigitalMode() {
		// The calculator switch is stored in the LockPattern preferences file under lock_pattern.
		// Each check passes a default that differs from the expected value, so an unwritten key
		// fails.
		SharedPreferences lock = app.getSharedPreferences("LockPattern", Context.MODE_PRIVATE);
		sp.edit().putString("password_mode", "1").commit();
		// In mode "1", the switch only shows a toast and leaves lock_pattern untouched.
		tap(R.id.searchList2, 2);
		assertEquals(app.getString(R.string.current_design_methods), toast());
		assertEquals(2, lock.getInt("lock_pattern", 2));

		sp.edit().putString("password_mode", "0").commit();
		// In mode "0", the first tap sets lock_pattern to 3 and shows the password_note dialog,
		// and the second tap sets it back to 2.
		tap(R.id.searchList2, 2);
		assertEquals(3, lock.getInt("lock_pattern", 2));
		assertEquals(app.getString(R.string.password_note),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		tap(R.id.searchList2, 2);
		assertEquals(2, lock.getInt("lock_pattern", 3));

		tap(R.id.searchList2, 3);
		AlertDialog hint = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) hint.findViewById(R.id.pwd_prompt)).setText("my cat");
		hint.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs anything the positive button posted before the preference is read.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("my cat", sp.getString("hint", ""));
		Password unlock = Robolectric.buildActivity(Password.class).setup().get();
		// The Password screen must show the stored hint somewhere in its window.
		assertNotNull(HomeTest.findText(unlock.getWindow().getDecorView(), "my cat"));
	}
}
