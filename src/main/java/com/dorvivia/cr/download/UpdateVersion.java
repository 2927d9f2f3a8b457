/*
 * Checks a server for a newer app version at most once per eight hours, or whenever a check is
 * started manually. If an update is offered, it posts a notification whose tap starts a download
 * or opens a URL. The call path is StartUpdate, then checkDate, then mTasks, then a network check,
 * then process. process runs doGetData once on a worker thread and hands the result to the UI
 * thread through handler. The worker writes updateInfo and the posted runnable reads it. The
 * constructor gathers the device model, IMEI, installed version code and connection flag that go
 * into the request.
 */
package com.dorvivia.cr.download;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.widget.Toast;

import com.dorvivia.cr.bean.UpdateInfoBean;
import com.dorvivia.cr.upgrade.ResumeDown;
import com.dorvivia.cr.utils.CheckNet;
import com.dorvivia.cr.utils.GetMobileInfo;
import com.dorvivia.cr.utils.GetUpdateInfo;
import com.dorvivia.cr.utils.HttpGetConnection;
import com.dorvivia.cr.utils.URLManage;
import com.dorvivia.cr.utils.UtilsTools;
import com.dorvivia.g.applock2.R;
import com.dorvivia.g.applock2.UpdateService;

import java.util.Calendar;

public class UpdateVersion {
	
	public static final int ALERT_NONE = 0;
	public static final int ALERT_DIALOG = 1;
	public static final int ALERT_TOAST = 2;
	
	/**
	 * 8 hours = 28,800,000 ms; checkDate compares the time since the last check against this
	 * value.
	 */
	private static final Long UPGRADE_INTERVAL = 1000L * 60L * 60L * 8L;
	private static final String appId = "2";
	private HttpGetConnection hConnection;
	private ProgressDialog mProgressDialog;
	/**
	 * Controls the worker loop in process. doSomeWork always returns false, so the loop body runs
	 * exactly once.
	 */
	private boolean runStatus;
	
	private CheckNet checkNet;
	private URLManage urlManage;
	private String RequestEncode_str = "";
	private String localPhoneType = "";
	private String UserId, versionCode = "";
	/**
	 * Starts true and is cleared when no network is found. The update notification is only posted
	 * while it is still true.
	 */
	private Boolean isPopup = true;
	private boolean isCmwap;
	private String IMEI;
	private Handler objHandler = new Handler();
	/**
	 * The no-argument Handler binds to the looper of the constructing thread. The constructor must
	 * therefore run on the UI thread so that the posted result code can touch dialogs, toasts and
	 * notifications.
	 */
	private Handler handler = new Handler();
	private String result_comment = null;
	
	private UpdateInfoBean updateInfo = null;
	private Activity fromContext;
	private Class<?> toClass;
	private SharedPreferences data;
	
	private boolean UpgradeManual = false;
	private int AlertType = ALERT_NONE;
	
	// Starts the update check when the network is available
    private Runnable mTasks = new Runnable() {
    	public void run()
    	{
    		// Without a network, no request is made: the spinner closes and isPopup is cleared.
    		if(checkNet.checkNetState()){
    			process();
    		}else{
    			if(mProgressDialog != null)
    				mProgressDialog.dismiss();
    			objHandler.removeCallbacks(mTasks);
    			isPopup = false;
    		}
    	}
    };
	
    public UpdateVersion(Activity ac, Class<?> cls){
    	
    	fromContext = ac;
    	toClass = cls;
    	urlManage = new URLManage();
    	checkNet = new CheckNet(fromContext);
    	
    	SharedPreferences userInfo=fromContext.getSharedPreferences("UserInfo", Context.MODE_PRIVATE);
   		UserId=userInfo.getString("UserId", "");
   		// This flag chooses which HttpGetConnection method doGetData uses.
   		isCmwap = userInfo.getBoolean("isCmwap", false);
   		
   		GetMobileInfo mobileInfo = new GetMobileInfo(fromContext);
   		localPhoneType = mobileInfo.GetMODEL();
   		IMEI = mobileInfo.GetIMEI();
   		try {
			PackageInfo pi = ac.getPackageManager().getPackageInfo("com.dorvivia.g.applock2", 0);
			// If the package lookup fails, versionCode stays "" and is sent empty in the request.
			versionCode = String.valueOf(pi.versionCode);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		// Shared with checkDate (updateTime) and the type-1 notification path (updateURL,
		// fileName).
		data = fromContext.getSharedPreferences("UpgradeDataXML", Context.MODE_PRIVATE);
    }
    
    /**
     * Must be called on the UI thread because a manual check shows a spinner dialog here.
     */
    public void StartUpdate(int WhichAlertType, boolean manual){
    	
    	UpgradeManual = manual;
    	AlertType = WhichAlertType;
    	
    	if (UpgradeManual) {
    		mProgressDialog = new ProgressDialog(fromContext);
			mProgressDialog.setTitle(fromContext.getText(R.string.check_upgrade));
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mProgressDialog.show();
    	}

    	// checkDate also stores the current time when it returns true. A throttled call skips the
    	// request and only shows ShowResultAlert.
    	if(checkDate()){
    		mTasks.run();
    	}else{
    		ShowResultAlert();
    	}
    	
    	// UpdateService is stopped on every call, right after the check is started. The check
    	// itself continues on its own thread.
    	fromContext.stopService(new Intent(fromContext, UpdateService.class));
    }
    
    private void ShowResultAlert(){
    	// ALERT_NONE and ALERT_DIALOG show nothing, ALERT_TOAST shows "no update needed", and any
    	// other value opens toClass and finishes the calling activity.
    	switch (AlertType) {
		case ALERT_NONE:
		case ALERT_DIALOG:
			break;
			
		case ALERT_TOAST:
			Toast.makeText(fromContext, fromContext.getString(R.string.update_no_need), Toast.LENGTH_SHORT).show();
			break;

		default:
			Intent in;
			in = new Intent(fromContext, toClass);
			fromContext.startActivity(in);
			fromContext.finish();
			break;
		}
    }
	
    public void removeThread(){
    	objHandler.removeCallbacks(mTasks);
    }
    
	/**
	** Fetches the update info on a worker thread and reports the result on the UI thread
	*/
	private void process(){
		runStatus = true;
		new Thread(new Runnable(){
			public void run(){
				
				while(runStatus){
            	   runStatus = doSomeWork();
               }
				// All result handling is posted back to handler's thread because it creates UI
				// elements.
				handler.post(new Runnable(){
					public void run(){
						if (UpgradeManual){
							if (mProgressDialog!=null)
								mProgressDialog.dismiss();
						}
						// updateInfo is null after an empty reply, or after an exception on the
						// first fetch. Only toast mode tells the user.
						if(updateInfo==null){
		        		  	if (AlertType == ALERT_TOAST)
		        		  		Toast.makeText(fromContext, fromContext.getString(R.string.text_network_unavailable), Toast.LENGTH_SHORT).show();
		        	   }
		        	   else if(updateInfo.getIsUpdate().endsWith("2")){
		        		  // A reply ending in "2" is handled the same way as a throttled check.
		        		  ShowResultAlert();
		        	   }
		        	   else if(updateInfo.getIsUpdate().endsWith("1") && isPopup){
		        			   
		        			    // Reached when the reply ends in "1" and isPopup is still true.
		        			    // The notification always uses id 1, so a later one replaces an
		        			    // earlier one.
		        			    String ns = Context.NOTIFICATION_SERVICE;
		        				NotificationManager mNotificationManager = (NotificationManager) fromContext.getSystemService(ns);
		        				int icon = R.drawable.icon;
		        				CharSequence tickerText = fromContext.getApplicationContext().getString(R.string.The_good_news);
		        				long when = System.currentTimeMillis();
		        				Notification notification = new Notification(icon, tickerText, when);
		        				Context context = fromContext.getApplicationContext();
		        				CharSequence contentTitle = fromContext.getApplicationContext().getString(R.string.Lock_the_new_version_is_detected);
		        				CharSequence contentText = fromContext.getApplicationContext().getString(R.string.Click_now_to_start_the_upgrade_now);
		        				Intent notificationIntent = null;
		        				PendingIntent contentIntent = null;
		        				
		        				// Any UpdateType other than 1, 2 or 3 builds the notification but
		        				// never posts it.
		        				switch(updateInfo.getUpdateType()){
			        				case 1:// resumable download
			        					
			        					// The download URL and a file name cut from it are saved
			        					// before the notification that opens ResumeDown is posted.
			        					SharedPreferences.Editor editor = fromContext.getSharedPreferences("UpgradeDataXML", Context.MODE_PRIVATE).edit();
			        					editor.putString("updateURL", updateInfo.getTypeURL());
			        					editor.putString("fileName", UtilsTools.cutString(updateInfo.getTypeURL()));
			        					editor.commit();
			        					
			        					notificationIntent = new Intent(fromContext, ResumeDown.class);
										contentIntent = PendingIntent.getActivity(fromContext, 0, notificationIntent, 0);
				        				notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
				        				// Auto-cancel removes the notification once the user taps
				        				// it.
				        				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				        				notification.defaults |= Notification.DEFAULT_SOUND;
				        				mNotificationManager.notify(1, notification);
		        					break;
		        					
			        				case 2:// open the URL with a view intent
			        					notificationIntent = new Intent(Intent.ACTION_VIEW);
		        						notificationIntent.setData(Uri.parse(updateInfo.getTypeURL()));
		        						contentIntent = PendingIntent.getActivity(fromContext, 0, notificationIntent, 0);
				        				notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
				        				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				        				notification.defaults |= Notification.DEFAULT_SOUND;
				        				mNotificationManager.notify(1, notification);
			        					break;
			        					
			        				case 3:
			        					Uri uri = Uri.parse(updateInfo.getTypeURL());
			        					notificationIntent = new Intent(Intent.ACTION_VIEW, uri);
			        					contentIntent = PendingIntent.getActivity(fromContext, 0, notificationIntent, 0);
			        					notification.setLatestEventInfo(context, contentTitle, contentText, contentIntent);
				        				notification.flags |= Notification.FLAG_AUTO_CANCEL;
				        				notification.defaults |= Notification.DEFAULT_SOUND;
				        				mNotificationManager.notify(1, notification);
			        					break;
		        				}
		  
		        	   }
		        	   else{
		            	  // Any other reply, including "1" when isPopup is false, stops
		            	  // UpdateService.
		            	  fromContext.stopService(new Intent(fromContext, UpdateService.class));
		        	   }
					}
				});
			}
			
			// Exceptions are printed and swallowed, and false is always returned. After a failure,
			// updateInfo keeps its previous value.
			private boolean doSomeWork(){
				try{
					doGetData();
				}catch(Exception e){
					e.printStackTrace();
				}
				return false;
			}
		}).start();
	}
	
	private void doGetData(){
			// The request string is "appId#model#IMEI#versionCode", for example
			// "2#<model>#<imei>#12". Its bytes are encoded with UtilsTools.encode and placed into
			// the check URL.
			RequestEncode_str = appId + "#"	+ localPhoneType + "#" + IMEI + "#" + versionCode;
			String strPath = urlManage.getURL(URLManage.CHECKOUT_UPGRADE, UtilsTools.encode(RequestEncode_str.getBytes()));
			hConnection = new HttpGetConnection();
			
			if(isCmwap){
				result_comment = hConnection.conByCnwap(strPath);
			}else{
				result_comment = hConnection.getContentFromURL(strPath);
			}
			
			// A null or empty reply sets updateInfo to null, which the UI code reports as a
			// network failure.
			if (result_comment==null || "".equals(result_comment)){
				updateInfo = null;
				objHandler.removeCallbacks(mTasks);
			}
			else{
				updateInfo = new GetUpdateInfo().getUpInfo(result_comment);
			}
	}

	   public Long getDate(){
		   Calendar cal = Calendar.getInstance();
		   return cal.getTimeInMillis();
	   }
	   
	   /**
	    * Checks whether an update check is due: on first run, after UPGRADE_INTERVAL, or when started manually.
	    * @return true if a check is due; the current time is then stored
	    */
	   public boolean checkDate(){
		   // The default value 0 means no check has ever been recorded.
		   Long datetime = data.getLong("updateTime", 0);
		   Long nowTime = getDate();
		   
		   // Example: the last check was 9 hours ago, so 9h >= 8h and the method returns true and
		   // records the new time. If it was 2 hours ago, the method returns false unless this is
		   // a manual check, which always passes.
		   if(datetime==0 || nowTime-datetime>=UPGRADE_INTERVAL || UpgradeManual){

			   SharedPreferences.Editor editor = fromContext.getSharedPreferences("UpgradeDataXML", Context.MODE_PRIVATE).edit();
			   editor.putLong("updateTime", nowTime);
			   editor.commit();
			   
			   return true;
		   
		   }else{
			   return false;
		   }
	   }
	   
	   /**
	    * Exposes mTasks so callers can post it to their own handler or pass it to removeCallbacks.
	    */
	   public Runnable getTask(){
		   return mTasks;
	   }
	   
}
