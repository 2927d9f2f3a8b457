/*
 * Gathers static helpers for the lock app: picking which unlock screen to launch from a saved
 * preference, scheduling a daily alarm that starts the upgrade notification service, building a
 * feedback email with app and device details, and applying an activity transition by reflection.
 * The helpers share no state. The unlock choice and the settings screen both read the private
 * "LockPattern" preferences, and the feedback body takes its channel from URLManage.
 */
package com.dorvivia.cr.utils;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import com.dorvivia.g.applock2.R;
import com.dorvivia.g.applock2.UpgradeNotificationExecutor;

import java.lang.reflect.Method;
import java.util.Calendar;

public class LockUtils {

	/**
	 * Key in the "LockPattern" preferences whose int value selects one of the three pattern codes
	 * below.
	 */
	public static final String SP_LOCK_PATTERN = "lock_pattern";
	public static final int GESTURE_PATTERN = 1;
	public static final int PASSWORD_PATTERN = 2;
	public static final int CALCULATOR_PATTERN = 3;
	public static final String GESTURE_PATTERN_ACTION = "com.dorvivia.g.applock2.VALIDATE.ConfirmLockPattern";
	public static final String PASSWORD_PATTERN_ACTION = "com.dorvivia.g.applock2.VALIDATE.Password";
	public static final String CALCULATOR_PATTERN_ACTION = "com.dorvivia.g.applock2.VALIDATE.CalculatorActivity";

	public LockUtils() {

	}

	/**
	 * Reads the saved unlock mode, defaulting to PASSWORD_PATTERN when nothing is stored, and
	 * builds an implicit intent for the matching validate action; for example, a stored 1 gives
	 * the gesture action. A value outside 1 to 3 leaves the action unset, so the intent carries
	 * only the default category.
	 */
	public static Intent getValidateIntent(Context context) {

		SharedPreferences sp = context.getSharedPreferences("LockPattern",
				Context.MODE_PRIVATE);
		int pattern = sp.getInt(LockUtils.SP_LOCK_PATTERN,
				LockUtils.PASSWORD_PATTERN);
		Intent intent = new Intent();
		switch (pattern) {
		case LockUtils.GESTURE_PATTERN:
			intent.setAction(LockUtils.GESTURE_PATTERN_ACTION);
			break;
		case LockUtils.PASSWORD_PATTERN:
			intent.setAction(LockUtils.PASSWORD_PATTERN_ACTION);
			break;
		case LockUtils.CALCULATOR_PATTERN:
			intent.setAction(LockUtils.CALCULATOR_PATTERN_ACTION);
			break;
		}
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	/**
	 * Schedules a repeating wall-clock alarm for 18:00:00 of the current day and every 24 hours
	 * (86,400,000 ms) after that; if that time has already passed today, the first trigger lies in
	 * the past and the alarm fires promptly. RTC does not wake the device. Request code 100 with
	 * FLAG_UPDATE_CURRENT yields the same PendingIntent on every call, so calling again replaces
	 * the alarm instead of adding one.
	 */
	public static void initUpateNotification(Context context) {

		AlarmManager am = (AlarmManager) context
				.getSystemService(Context.ALARM_SERVICE);
		long when;
		// 设置定时时间
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.set(Calendar.HOUR_OF_DAY, 18);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		when = calendar.getTimeInMillis();
		int interval = 1000 * 60 * 60 * 24; // 24 hs

		Intent myIntent = new Intent();
		myIntent.setClass(context, UpgradeNotificationExecutor.class);
		PendingIntent pendingIntent = PendingIntent.getService(context, 100,
				myIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		am.setRepeating(AlarmManager.RTC, when, interval, pendingIntent);
	}

	/**
	 * 获取意见反馈Intent
	 */
	public static Intent getFeedbackIntent(Context context) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		String packageName = context.getPackageName();
		//获取应用程序包信息类
		PackageManager pManager = context.getPackageManager();
		PackageInfo pkgInfo = null;
		try {
			pkgInfo = pManager.getPackageInfo(packageName, 0);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// 设置邮件地址
		String[] tos = { "feedback@mail.example" };
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, tos);
		// 设置主题
		emailIntent.putExtra(Intent.EXTRA_SUBJECT,
				context.getString(R.string.subject_feedback_bug));
		// 设置 邮件内容
		StringBuilder sb = new StringBuilder(
				context.getString(R.string.body_feedback));
		sb.append("---------------").append("\r\n");
		sb.append(context.getString(R.string.feedback_name)).append(":");
		sb.append(context.getString(R.string.app_name)).append("\r\n");
		sb.append(context.getString(R.string.feedback_version)).append(":");
		sb.append(pkgInfo.versionName).append("\r\n");
		sb.append(context.getString(R.string.feedback_channel)).append(":");
		// 渠道编号
		String channel = URLManage.CHANNEL;
		// Unrecognized channel strings report -1, and the six known channels map to 0 through 5 in
		// the order they are tested.
		int channelCode = -1;
		if (channel.equals("lock2_gm_ad")) {
			channelCode = 0;
		} else if (channel.equals("lock2_gm_charge")) {
			channelCode = 1;
		} else if (channel.equals("lock2_china_ad")) {
			channelCode = 2;
		} else if (channel.equals("lock2_china_charge")) {
			channelCode = 3;
		} else if (channel.equals("lock2_foreign_ad")) {
			channelCode = 4;
		} else if (channel.equals("lock2_foreign_charge")) {
			channelCode = 5;
		}
		sb.append(channelCode).append("\r\n");
		sb.append(context.getString(R.string.feedback_phone_type)).append(":");
		sb.append(Build.MODEL).append("\r\n");
		sb.append(context.getString(R.string.feedback_android_version)).append(
				":");
		sb.append(Build.VERSION.RELEASE).append("\r\n");
		sb.append("---------------").append("\r\n");
		emailIntent.putExtra(Intent.EXTRA_TEXT, sb.toString());

		// 设置邮件类型
		emailIntent.setType("text/plain");
		emailIntent.setType("message/rfc822");

		return emailIntent;
	}

    /**
     * Looks up Activity.overridePendingTransition by reflection and invokes it on c; if c is not
     * an Activity, the invoke throws and the exception is only printed.
     */
    public static void animAdapter(Context c, int animIN, int animOut) {
        try {
             Method method_overridePendingTransition = Activity.class.getMethod("overridePendingTransition", int.class, int.class);
             method_overridePendingTransition.invoke(c, animIN, animOut);
       } catch(Exception e) {
           e.printStackTrace();
       }
	}
    
}
