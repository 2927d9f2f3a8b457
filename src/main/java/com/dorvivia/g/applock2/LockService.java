/*
 * Watches the system activity log for activity launches and, when the foreground task belongs to a
 * protected package whose flag is 0, starts an unlock screen over it. onCreate resets the flags
 * through ProtectedAppProvider, loads the protected package list and looks up foreground methods
 * by reflection. onStart, when the "autolock" preference is on, refreshes the list, registers a
 * screen-off receiver and starts a ReadLog thread that reads logcat. Each matching log line is
 * also checked for settings, uninstall and installer screens, which route to passwordORcalculator.
 * onDestroy tears this down and starts the service again while autoLock is still true.
 */
package com.dorvivia.g.applock2;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import com.dorvivia.cr.utils.Constant;
import com.dorvivia.cr.utils.LockUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

public class LockService extends Service
{
	public static final String TAG = "LockService";
	/**
	 * Volatile because updataProtectedList swaps in a new list on the main thread while the
	 * ReadLog thread reads it; the whole reference is replaced, never edited in place.
	 */
	private volatile ArrayList<String> protectedList;
	private Thread thread;
	private ProtectedAppProvider pap;
	private ActivityManager am;
	/**
	 * Re-read from the "autolock" preference in each onStart; onDestroy uses the last value read
	 * to decide whether to start the service again.
	 */
	private boolean autoLock = true;
	/**
	 * Both processes are started by ReadLog and kept here so onDestroy can destroy them.
	 */
	private Process mCleanProc = null;
	private Process mLogcatProc = null;
	public static final String SCREEN_OFF_ACTION = "android.intent.action.SCREEN_OFF";
	private ScreenOffReceiver screenOffReceiver = null;
	private ReadLog readlog = null;

	/**
	 * Each stays null when getMethod fails in onCreate, and the compat wrappers skip null ones.
	 */
	private Method startForeground; 
    private Method stopForeground; 
    private Method setForeground;
    /**
     * Parameter types must match the target signatures exactly, or getMethod throws
     * NoSuchMethodException and the field stays null.
     */
    private final Class[] setForegroundSignature = new Class[] { 
	     boolean.class
	}; 
    private final Class[] startForegroundSignature = new Class[] { 
        int.class, Notification.class};
    private final Class[] stopForegroundSignature = new Class[] { 
         boolean.class};
    
	public void onCreate()
	{
		
		pap = new ProtectedAppProvider(this);
		pap.updateAllFlagToLock();
		updataProtectedList();
		
		// The ongoing notification appears only when "notifybar" is true, which is the default.
		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("notifybar", true)) {
			showNotification();
		}
		
		Class<LockService> clazz = LockService.class; 
		 
        // Each lookup has its own try block, so one missing method does not stop the other two
        // from being found.
        try { 
        	setForeground =  clazz.getMethod("setForeground", setForegroundSignature);
        } catch (SecurityException e) { 
            e.printStackTrace();
        } catch (NoSuchMethodException e) { 
        	e.printStackTrace();
        } 

        try { 
            startForeground = clazz.getMethod("startForeground", startForegroundSignature); 
        } catch (SecurityException e) { 
            e.printStackTrace();
        } catch (NoSuchMethodException e) { 
            e.printStackTrace();
        }         

        try { 
            stopForeground = clazz.getMethod("stopForeground", stopForegroundSignature);
        } catch (SecurityException e) { 
        	e.printStackTrace();
        } catch (NoSuchMethodException e) { 
        	e.printStackTrace();
        } 
 	}

	public void updataProtectedList()
	{
		// Column 0 of each row is taken as a package name; a null cursor leaves the list empty.
		Cursor localCursor = pap.getAll();
		ArrayList<String> list = new ArrayList<String>();
		if (localCursor != null)
		{
			list.clear();
			while (localCursor.moveToNext())
			{
				String protectedPackage = localCursor.getString(0);
				list.add(protectedPackage);
			}
			localCursor.close();
		}
		// The list is fully built before this single assignment, so the reader thread never sees a
		// half-filled list.
		protectedList = list;
		pap.rDb.close();
	}
	
	private void showNotification() {
		
		NotificationManager nm = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		Notification n = new Notification(R.drawable.icon,getText(R.string.app_name),System.currentTimeMillis() );
		// Ongoing and no-clear keep it from being swiped away; id 0 matches the cancel(0) in
		// onDestroy.
		n.flags |= Notification.FLAG_ONGOING_EVENT;
		n.flags |= Notification.FLAG_NO_CLEAR;
		
		CharSequence contentTitle = getText(R.string.app_name);
		CharSequence contentText = "";
		
		Intent i = new Intent();
		i.setClass(this, MainInterface.class);
		// NEW_TASK is needed because the activity is started from a service, not an activity.
		i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
				
		n.setLatestEventInfo(this, contentTitle, contentText, contentIntent);
		nm.notify(0, n);
	}
	

	@Override
	public IBinder onBind(Intent intent)
	{
		// Returning null means clients cannot bind; the service is only started.
		return null;
	}

	public void onStart(Intent intent, int startId) {
		
		// When this is false, stopSelf leads to onDestroy with autoLock false, so no restart
		// follows.
		autoLock = PreferenceManager.getDefaultSharedPreferences(this).getBoolean("autolock", true);
		  if (autoLock) {
			updataProtectedList();

			// The null check keeps repeated onStart calls from registering the receiver twice.
			if (screenOffReceiver == null) {
				screenOffReceiver = new ScreenOffReceiver();
				IntentFilter screenOffFilter = new IntentFilter(SCREEN_OFF_ACTION);
				this.registerReceiver(screenOffReceiver, screenOffFilter);
			}

			// A new reader is started when none exists or the previous thread has ended, for
			// example after its loop exited on an exception.
			if (readlog == null || !thread.isAlive()) {
				readlog = new ReadLog();
				thread = new Thread(readlog);
				thread.start();
	
			}
			Notification notification = new Notification();
			// Id 4 with an empty Notification; startForegroundCompat calls whichever reflected
			// methods were found.
			startForegroundCompat(4, notification);
		} else {

			stopSelf();

		}
		super.onStart(intent, startId);
	}

	@Override
	public void onDestroy() {
		// Destroying mLogcatProc closes the stream the reader blocks on, so its readLine ends with
		// null or an exception that run catches.
		stopForegroundCompat();
		((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).cancel(0);
		if (null != readlog){
			readlog.stop();
			readlog = null;
		}
		if (null != mCleanProc) {
			mCleanProc.destroy();
			mCleanProc = null;
		}
		if (null != mLogcatProc) {
			mLogcatProc.destroy();
			mLogcatProc = null;
		}
		
		if (screenOffReceiver != null) {
			unregisterReceiver(screenOffReceiver);
			screenOffReceiver = null;
		}

		super.onDestroy();
		// Restart itself while auto lock is enabled
		if (autoLock) {
			Intent intent = new Intent();
			intent.setClass(this, LockService.class);
			startService(intent);
		}

	}


	
	/**
	 * Runs on its own thread; it reads the filtered log line by line and acts on lines containing
	 * getSign().
	 */
	public class ReadLog implements Runnable {
		/**
		 * Checked only between lines, so stop() takes effect once the next line arrives or the
		 * stream ends.
		 */
		private boolean isRun = true;

		public void run() {
			this.isRun = true;

			try {
				final Runtime rt = Runtime.getRuntime();
				// 先清空log,然后再获得新的log信息
				mCleanProc = rt.exec(new String[] { "logcat", "-c" });
				// Waiting for the clear to finish keeps older log entries from being read as new
				// launches.
				mCleanProc.waitFor();
				// The filter keeps info-level ActivityManager messages and silences every other
				// tag.
				mLogcatProc = rt.exec(new String[] { "logcat",
						"ActivityManager:I *:S" });
				final InputStream is = mLogcatProc.getInputStream();
				final InputStreamReader isr = new InputStreamReader(is);
				final BufferedReader br = new BufferedReader(isr);

				while (isRun) {
					// Blocks until the next log line arrives; null means the logcat stream ended.
					final String line = br.readLine();
					if (line == null) {
						break;
					}

					if (line.contains(getSign())) {
						
						am = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
				        
						// The package is taken from the top activity of the most recent task, not
						// parsed from the line.
						String packageName = am.getRunningTasks(1).get(0).topActivity.getPackageName();
				        

						// These four checks run on every matching line, before the protected-list
						// test, and each inspects intent text in the line.
						settClickMe(line);
						settClickDelMe(line);
						judgeOpenUninstall(line);
						judgeOpenInstall(line);

						// The app's own package is skipped, so its unlock screens are never
						// intercepted.
						if (packageName.equals(getApplication().getPackageName())) {

						} else if (protectedList.contains(packageName)) {
							
							// Only flag 0 shows an unlock screen; LockedTimeReceiver is what sets
							// a package back to 0.
							int flag = new ProtectedAppProvider(LockService.this).getFlag(packageName);
							
							if (flag == 0) 
							{
								LockPatternUtils	lockPatternUtils = new LockPatternUtils(LockService.this);
							if(!LockPatternUtils.isLockOpenApp){ //激活解锁方式的进程，以显示对应的解锁方式
							
								 SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("LockPattern",
											Context.MODE_PRIVATE);
								 
							// When "FalseError" is set in the LockPattern preferences,
							// CustomDialogActivity is shown instead of the unlock screen.
							if (sharedPref.getBoolean("FalseError", false))
							{
								Intent intent = new Intent();
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
								intent.setClass(getApplicationContext(),
								        CustomDialogActivity.class);
								startActivity(intent);
								
							}
							else{
								Intent intent = lockPatternUtils.loadLockPatternIntent(packageName);
								
								intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
								intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK); 
								// The extra tells the unlock screen it is validating entry to a
								// protected app.
								intent.putExtra("what",Constant.WHAT_VALIDATE_ENTER_PROTECT);
								startActivity(intent);
								LockUtils.animAdapter(getApplicationContext(), R.anim.zoom_enter, R.anim.zoom_exit);
							}
								
							}else{ //不激活解锁方式的进程，并重置isLockOpenApp为false
								Log.i(TAG, "LockPatternUtils.isLockOpenApp = false;");
								// The skip is used once: it is reset here, so the next matching
								// launch locks again.
								LockPatternUtils.isLockOpenApp = false;
							}
							}
						}
					}

				}
			} catch (final Exception e) {
				// Any exception ends the thread; the next onStart sees a dead thread and starts a
				// new reader.
				e.printStackTrace();
			}
		}

		public void stop() {
			isRun = false;
		}
	}
	
	private class ScreenOffReceiver extends BroadcastReceiver {
		public void onReceive(Context context, Intent intent) {

			// "screenlock" defaults to true, so relocking on screen off is on unless turned off.
			if (PreferenceManager.getDefaultSharedPreferences(context)
				.getBoolean("screenlock", true)) {
				ProtectedAppProvider pap = new ProtectedAppProvider(context);
				pap.updateAllFlagToLock();
				
				// The application object must be a ContextValues, or this cast throws
				// ClassCastException.
				ContextValues applicationContext = (ContextValues) context.getApplicationContext();
				boolean releaseSwitch = applicationContext.isOnScreenOffKillSelf();
				if (releaseSwitch) {
					releaseMemory();
				}
			}
		}
	}
	private String getSign() {
		String sign = "Starting activity";
		
		// Example: on SDK 8 (FROYO) the sign is "Starting activity"; on SDK 9 or later it is just
		// "Starting".
		int sdkVersion = Integer.valueOf(Build.VERSION.SDK);
		if (sdkVersion > Build.VERSION_CODES.FROYO) {
			sign = "Starting";
		}
		
		return sign;
	}

    /**
     * Calls startForeground if it was found, then setForeground if it was found; reflection errors
     * are only printed.
     */
    private void startForegroundCompat(int id, Notification notification) {
        try { 
        	if( startForeground != null ){
        		Object[] startForegroundArgs = new Object[] { id, notification };  
                startForeground.invoke(this, startForegroundArgs); 
        	}
        	
        	if( setForeground != null ){
        		Object[] setForegroundArgs = new Object[] { true };
                setForeground.invoke(this, setForegroundArgs);
        	}
        	
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } 
        
    }
    
    private void stopForegroundCompat() {
    	try { 
            
    		if( stopForeground != null ){
        		// Passing true asks stopForeground to remove the foreground notification as well.
        		Object[] stopForegroundArgs = new Object[]{ Boolean.TRUE }; 
                stopForeground.invoke(this, stopForegroundArgs); 
        	}
        	
        	if( setForeground != null ){
        		Object[] setForegroundArgs = new Object[] { Boolean.FALSE };
                setForeground.invoke(this, setForegroundArgs);
        	}
        	
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
	}
    
    
    private void releaseMemory() {
		AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent();
		intent.setClass(this, LockService.class);
		// 获得PendingIntent的对象，采用getService()方法启动服务
		PendingIntent pi = PendingIntent.getService(this, 0, intent,
		        PendingIntent.FLAG_ONE_SHOT);
		// 500毫秒后重新启动服务，然后结束当前进程
		am.set(AlarmManager.RTC, System.currentTimeMillis() + 500,
		        pi);
		int myPid = android.os.Process.myPid();
		// Killing the process also ends the reader thread and the receiver; the alarm-started
		// service begins again through onCreate.
		android.os.Process.killProcess(myPid);
	}
    
    /**
     * Picks the unlock screen from the "lock_pattern" int in the LockPattern preferences:
     * calculator, gesture, or Password for any other value, including the default.
     */
    private void passwordORcalculator(){
    	 
    	 SharedPreferences sharedPref = getApplicationContext().getSharedPreferences("LockPattern",Context.MODE_PRIVATE);
        if(sharedPref.getInt("lock_pattern", LockPatternUtils.PASSWORD_PATTERN) == LockUtils.CALCULATOR_PATTERN){
        	Intent intent = new Intent(this,CalculatorActivity.class);
       	    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
       	    startActivity(intent);	
        }else{
        	if(sharedPref.getInt("lock_pattern", LockPatternUtils.PASSWORD_PATTERN) == LockPatternUtils.GESTURE_PATTERN){
        		Intent intent = new Intent(this,ConfirmLockPattern.class);
            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	startActivity(intent);	
        }
        	else{
            	Intent intent = new Intent(this,Password.class);
            	intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            	startActivity(intent);
        }
    }
    
    }
    
    private void settClickMe(String str){
        // Matches the system settings details screen opened for this app's own package, guarded by
        // "SysAppManager", default true.
        if (str.contains("act=android.settings.APPLICATION_DETAILS_SETTINGS") && str.contains("dat=package:com.dorvivia.g.applock2"))
        	
        	if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("SysAppManager", true)){
        	  passwordORcalculator();
            }
        }
    
    private void settClickDelMe(String str){
    	 SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
         // Uninstall of this app asks for unlock when either "SysAppManager" or "UninstallApp" is
         // true.
         if (str.contains("act=android.intent.action.DELETE") && str.contains("dat=package:com.dorvivia.g.applock2"))
         	if(sharedPref.getBoolean("SysAppManager", true) || sharedPref.getBoolean("UninstallApp", true)){
         	  passwordORcalculator();
             }
          }
    private void judgeOpenUninstall(String str){
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
         // Covers uninstall of any other package; uninstall of this app is handled by
         // settClickDelMe instead.
         if (str.contains("act=android.intent.action.DELETE") && !str.contains("dat=package:com.dorvivia.g.applock2"))
         	if(sharedPref.getBoolean("UninstallApp", true)){
         	   passwordORcalculator();
          }
        }

    private void judgeOpenInstall(String str){
    	SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
         // The condition holds whenever the line names the package installer activity, with or
         // without the archive type; the preference key is "InstalApp".
         if ((str.contains("typ=application/vnd.android.package-archive") && str.contains("cmp=com.android.packageinstaller/.PackageInstallerActivity")) ||(str.contains("cmp=com.android.packageinstaller/.PackageInstallerActivity")))
         	if(sharedPref.getBoolean("InstalApp", true)){
         	   passwordORcalculator();
          }
        }
}
