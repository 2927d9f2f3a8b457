/*
 * Runs LockService against a log file named by the LOGCAT_FILE environment variable. Tests append
 * ActivityManager-style lines to that file and poll the shadowed application for the activity the
 * service starts in response. Protected packages are rows in ProtectedAppProvider whose flag is 1
 * while an app is unlocked and 0 while it is locked. The running-task list is faked so a chosen
 * package appears in front. Other tests cover the timed unlock in Password and CalculatorActivity,
 * the receivers for the locked-time action, screen off, boot and closing system dialogs, and the
 * service's notification and self-restart.
 */
package com.dorvivia.g.applock2;

import static com.dorvivia.g.applock2.UnlockTest.app;
import static com.dorvivia.g.applock2.UnlockTest.press;
import static com.dorvivia.g.applock2.UnlockTest.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** LockService reading the log, the timed unlock and the receivers. */
@RunWith(RobolectricTestRunner.class)
public class LockServiceTest {

	static final String MAIL = "com.example.mail";
	/**
	 * The service clears this file when it starts and then reacts to lines appended to it;
	 * startService waits for the clearing.
	 */
	static final File LOG = new File(System.getenv("LOGCAT_FILE"));

	private ServiceController<LockService> service;

	@After
	public void stopService() {
		if (service != null) {
			// Autolock is turned off first because destroying the service with autolock on starts
			// it again, as ongoingNotificationAndRestartOnStop shows; this way no restart follows
			// the teardown.
			prefs().edit().putBoolean("autolock", false).commit();
			service.destroy();
		}
	}

	static ProtectedAppProvider pap() {
		return new ProtectedAppProvider(app());
	}

	static void protect(String pkg) {
		ContentValues values = new ContentValues();
		// PNAMES holds the package name, and the new row makes that package protected for the
		// service.
		values.put("PNAMES", pkg);
		pap().insert(values);
	}

	static void top(String pkg) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(pkg, pkg + ".Main");
		// Replaces the running-task list with one task whose top activity is pkg/pkg.Main, so that
		// package appears in front.
		shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
	}

	/** Starts the service and waits until its "logcat -c" emptied the log. */
	void startService() throws Exception {
		// Writes a line first so the file is not empty, and the wait below ends only once the
		// service has actually cleared it.
		log("before the service");
		service = Robolectric.buildService(LockService.class).create().startCommand(0, 1);
		for (int i = 0; i < 100 && LOG.length() > 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(0, LOG.length());
	}

	static void log(String line) throws IOException {
		FileWriter w = new FileWriter(LOG, true);
		// Appends, never truncates, with the tag and pid prefix of an ActivityManager log line and
		// a closing newline.
		w.write("I/ActivityManager(  61): " + line + "\n");
		w.close();
	}

	static Intent awaitStarted() throws InterruptedException {
		// Polls up to 100 times at 50 ms, about five seconds, because the service starts
		// activities asynchronously; returns null if nothing was started by then.
		for (int i = 0; i < 100; i++) {
			Intent started = shadowOf(app()).getNextStartedActivity();
			if (started != null) {
				return started;
			}
			Thread.sleep(50);
		}
		return null;
	}

	/** Gives the reader time for lines that start nothing. */
	static Intent startedAfterAWhile() throws InterruptedException {
		// A fixed 1.5 s wait, since a line that should start nothing gives no event to poll for;
		// null means nothing was started.
		Thread.sleep(1500);
		return shadowOf(app()).getNextStartedActivity();
	}

	static String appStart(String pkg) {
		return "Starting: Intent { act=android.intent.action.MAIN cat=[android.intent.category.LAUNCHER] flg=0x10200000 cmp="
				+ pkg + "/.Main } from pid 150";
	}

	@Test
	public void protectedAppInFrontOpensUnlockScreen() throws Exception {
		protect(MAIL);
		top(MAIL);
		startService();
		log(appStart(MAIL));
		Intent lock = awaitStarted();
		assertEquals(Password.class.getName(), lock.getComponent().getClassName());
		// The unlock intent carries what=2 and the locked package name, the same extras
		// timedUnlockSetsFlagAndRelocks builds by hand.
		assertEquals(2, lock.getIntExtra("what", -1));
		assertEquals(MAIL, lock.getStringExtra("lockedPakageName"));
		UnlockTest.back(Robolectric.buildActivity(Password.class, lock).setup().get());
		UnlockTest.assertHomeStarted();
		// Backing out sends the user home and leaves the app locked, flag 0.
		assertEquals(0, pap().getFlag(MAIL));

		// With FalseError set in the LockPattern preferences, the service opens
		// CustomDialogActivity instead of the unlock screen.
		app().getSharedPreferences("LockPattern", Context.MODE_PRIVATE).edit().putBoolean("FalseError", true).commit();
		log(appStart(MAIL));
		assertEquals(CustomDialogActivity.class.getName(), awaitStarted().getComponent().getClassName());
	}

	@Test
	public void readerWhoseLogEndedStartsAgain() throws Exception {
		protect(MAIL);
		top(MAIL);
		startService();
		Field proc = LockService.class.getDeclaredField("mLogcatProc");
		Field thread = LockService.class.getDeclaredField("thread");
		proc.setAccessible(true);
		thread.setAccessible(true);
		// Waits up to five seconds for the reader to create its log process, read by reflection
		// from the private fields.
		for (int i = 0; i < 100 && proc.get(service.get()) == null; i++) {
			Thread.sleep(50);
		}
		((Process) proc.get(service.get())).destroy();
		((Thread) thread.get(service.get())).join(5000);
		// the next start of the service reads the log again
		log("before the restart");
		// The process was destroyed and its thread has ended, so this start command has to create
		// a fresh reader, which again clears the log first.
		service.startCommand(0, 2);
		for (int i = 0; i < 100 && LOG.length() > 0; i++) {
			Thread.sleep(50);
		}
		log(appStart(MAIL));
		assertEquals(Password.class.getName(), awaitStarted().getComponent().getClassName());
	}

	@Test
	public void ownPackageAndUnlockedAppStartNothing() throws Exception {
		protect(MAIL);
		startService();
		top(app().getPackageName());
		log(appStart(app().getPackageName()));
		// The log line names this app itself, which triggers no lock screen.
		assertNull(startedAfterAWhile());

		// Flag 1 marks MAIL as unlocked, so even in front and in the log it starts nothing.
		pap().updateFlag(MAIL, 1);
		top(MAIL);
		log(appStart(MAIL));
		assertNull(startedAfterAWhile());
	}

	@Test
	public void guardsSettingsUninstallAndInstaller() throws Exception {
		top("com.android.launcher");
		startService();
		// App details for this package, uninstalling this package and installing an APK file are
		// each guarded by default.
		String[] lines = {
				"Starting: Intent { act=android.settings.APPLICATION_DETAILS_SETTINGS dat=package:com.dorvivia.g.applock2 cmp=com.android.settings/.InstalledAppDetails }",
				"Starting: Intent { act=android.intent.action.DELETE dat=package:com.dorvivia.g.applock2 cmp=com.android.packageinstaller/.UninstallerActivity }",
				"Starting: Intent { act=android.intent.action.VIEW dat=file:///sdcard/a.apk typ=application/vnd.android.package-archive cmp=com.android.packageinstaller/.PackageInstallerActivity }" };
		for (String line : lines) {
			log(line);
			assertEquals(Password.class.getName(), awaitStarted().getComponent().getClassName());
			// After 300 ms nothing more has started, so each line opens exactly one unlock screen.
			Thread.sleep(300);
			assertNull(shadowOf(app()).getNextStartedActivity());
		}

		// Turning these three preferences off drops the guard for all three kinds of line.
		prefs().edit().putBoolean("SysAppManager", false).putBoolean("UninstallApp", false)
				.putBoolean("InstalApp", false).commit();
		for (String line : lines) {
			log(line);
		}
		assertNull(startedAfterAWhile());
	}

	@Test
	public void timedUnlockSetsFlagAndRelocks() throws Exception {
		protect(MAIL);
		Intent intent = new Intent(app(), Password.class).putExtra("what", 2).putExtra("lockedPakageName", MAIL);
		Password pw = Robolectric.buildActivity(Password.class, intent).setup().get();
		assertEquals(View.VISIBLE, pw.findViewById(R.id.time_selected).getVisibility());
		((RadioButton) pw.findViewById(R.id.ten)).setChecked(true);
		for (int id : new int[] { R.id.digit1, R.id.digit2, R.id.digit3, R.id.digit4 }) {
			// Pressing digit1 to digit4 unlocks with the stored password, finishing the screen and
			// starting a timer.
			pw.findViewById(id).performClick();
		}
		assertTrue(pw.isFinishing());
		assertEquals(1, pap().getFlag(MAIL));
		// Choosing R.id.ten stores an interval of 30 × 60 × 1000 = 1,800,000 ms.
		assertEquals(30 * 60 * 1000, pap().getInterval(MAIL));
		// timerMap is static and outlives the test, so the 30-minute timer is cancelled by hand.
		LockPatternUtils.timerMap.get(MAIL).cancel();

		// the calculator keeps the stored interval; the timer locks again after it
		pap().updateInterval(MAIL, 300);
		pap().updateFlag(MAIL, 0);
		new LockPatternUtils(app()).setLockPattern(3);
		intent = new LockPatternUtils(app()).loadLockPatternIntent(MAIL).putExtra("what", 2);
		CalculatorActivity calc = Robolectric.buildActivity(CalculatorActivity.class, intent).setup().get();
		press(calc, "*1234=");
		// The calculator unlock sets the flag at once and relocks after the stored 300 ms, well
		// inside the 60 × 50 ms = 3 s poll below.
		assertEquals(1, pap().getFlag(MAIL));
		for (int i = 0; i < 60 && pap().getFlag(MAIL) == 1; i++) {
			Thread.sleep(50);
		}
		assertEquals(0, pap().getFlag(MAIL));

		// unlocking again drops the earlier, shorter timer
		new LockPatternUtils(app()).unlockIntime(app(), MAIL, -1);
		new LockPatternUtils(app()).unlockIntime(app(), MAIL, R.id.ten);
		Thread.sleep(600);
		// 600 ms exceeds the 300 ms stored interval, yet MAIL stays unlocked; the timer left in
		// timerMap is the R.id.ten one, cancelled next.
		assertEquals(1, pap().getFlag(MAIL));
		LockPatternUtils.timerMap.get(MAIL).cancel();
	}

	@Test
	public void lockedTimeBroadcastAndScreenOffLockAgain() throws Exception {
		protect(MAIL);
		pap().updateFlag(MAIL, 1);
		app().sendBroadcast(new Intent(LockedTimeReceiver.RECEIVER_ACTION).putExtra("packageName", MAIL));
		shadowOf(Looper.getMainLooper()).idle();
		// The locked-time broadcast names the package, and its receiver relocks it, resetting the
		// flag to 0; idling the looper runs the delivery.
		assertEquals(0, pap().getFlag(MAIL));

		top("com.android.launcher");
		startService();
		((ContextValues) app()).setOnScreenOffKillSelf(false);
		// The flag is set to 1 again after the service starts, so the screen-off checks begin with
		// an unlocked app.
		pap().updateFlag(MAIL, 1);
		prefs().edit().putBoolean("screenlock", false).commit();
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		// With screenlock off, screen off leaves unlocked apps unlocked; with it on, the next
		// broadcast relocks them.
		assertEquals(1, pap().getFlag(MAIL));
		prefs().edit().putBoolean("screenlock", true).commit();
		app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, pap().getFlag(MAIL));
	}

	@Test
	public void bootStartsServiceAndUpdateAlarm() {
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// Boot completion starts the service and schedules exactly one repeating alarm, every 24 ×
		// 60 × 60 × 1000 = 86,400,000 ms, aimed at UpgradeNotificationExecutor.
		assertEquals(LockService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
		List<ScheduledAlarm> alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
		assertEquals(1, alarms.size());
		assertEquals(24 * 60 * 60 * 1000L, alarms.get(0).getIntervalMs());
		assertEquals(UpgradeNotificationExecutor.class.getName(),
				shadowOf(alarms.get(0).operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void closeSystemDialogsStartsOnlyServiceAndAutolockOffNothing() {
		app().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(shadowOf(app()).getNextStartedService());
		// Unlike boot, closing system dialogs schedules no alarm.
		assertTrue(shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());

		prefs().edit().putBoolean("autolock", false).commit();
		app().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		shadowOf(Looper.getMainLooper()).idle();
		// With autolock off, even boot starts no service.
		assertNull(shadowOf(app()).getNextStartedService());
	}

	@Test
	public void ongoingNotificationAndRestartOnStop() throws Exception {
		NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		prefs().edit().putBoolean("notifybar", false).commit();
		ServiceController<LockService> quiet = Robolectric.buildService(LockService.class).create();
		assertNull(shadowOf(nm).getNotification(0));
		quiet.destroy();
		// Destroying the service while autolock is on starts it again.
		assertEquals(LockService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());

		prefs().edit().putBoolean("notifybar", true).commit();
		startService();
		Notification n = shadowOf(nm).getNotification(0);
		// With notifybar on, the notification is flagged ongoing, so the user cannot clear it.
		assertTrue((n.flags & Notification.FLAG_ONGOING_EVENT) != 0);

		// started while autolock is off it stops itself and stays stopped
		prefs().edit().putBoolean("autolock", false).commit();
		ServiceController<LockService> off = Robolectric.buildService(LockService.class).create().startCommand(0, 2);
		// With autolock off a start command makes the service stop itself, and its destruction
		// starts no new one.
		assertTrue(shadowOf(off.get()).isStoppedBySelf());
		off.destroy();
		assertNull(shadowOf(app()).getNextStartedService());
	}
}
