/*
 * Keeps the plugin records in PluginsContentProvider in step with package install and removal
 * broadcasts; packages without a record are ignored. On install it stores the package's version
 * code and marks the record installed and not updatable. It also notifies the download service's
 * Handler, if one is registered, and deletes the matching downloaded APK. On removal of any
 * package other than this app, it marks the record updatable and not downloaded.
 */
package com.dorvivia.g.applock2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.dorvivia.cr.bean.AppPlugin;
import com.dorvivia.cr.plugs.PluginsContentProvider;
import com.dorvivia.cr.plugs.PluginsContentProvider.PlugsDataBaseHelper;

import java.io.File;

public class PlugsInstallBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
         // For example, "package:com.example" with its 8-character prefix removed gives
         // "com.example".
         String action = intent.getAction(); 
         // strip the "package:" prefix
         String packageName = intent.getDataString().substring(8);
         PluginsContentProvider pcp = new PluginsContentProvider(context);
         
         AppPlugin app = pcp.loadAppPlug(packageName);
         if(null != app){
        	if (Intent.ACTION_PACKAGE_ADDED.equals(action)) {
 				PackageManager pm = context.getPackageManager();
    			PackageInfo pInfo = null;
    			try {
    				pInfo = pm.getPackageInfo(packageName, 0);
    			} catch (PackageManager.NameNotFoundException e) {
    				e.printStackTrace();
    			}
        		int plugsVersionCode = pInfo.versionCode;
        		
 				// Only the version code, the updatable flag and the status are given real values
 				// here.
 				pcp.modifyPlugs(app.getId(), PluginsContentProvider.INT_INVALID_VALUE, plugsVersionCode, 
                 PluginsContentProvider.INT_INVALID_VALUE, null, PlugsDataBaseHelper.PLUGS_UPDATABLE_DISABLE, PlugsDataBaseHelper.PLUGS_STATUS_INSTALLED, PluginsContentProvider.INT_INVALID_VALUE);
 				
 				// The application object has to be a ContextValues for this cast to succeed.
 				ContextValues cv = (ContextValues) context.getApplicationContext();
 				Handler callback = cv.getDownloadServiceCallback();
 				// The service is told only while it has a callback registered, and the APK is
 				// deleted only in that case.
 				if(null != callback){
 					Message msg = callback.obtainMessage();
 					Bundle data = new Bundle();
 					data.putString("packageName", packageName);
 					msg.setData(data);
	 				msg.what = DownloadService.WHAT_INSTALL_SUCCESS;
	 				msg.sendToTarget();
	 				
	 				StringBuilder sb = new StringBuilder();
	 				// Builds the path <external storage>/.lock_update/<package>.apk used for the
	 				// downloaded file.
	 				sb.append(Environment.getExternalStorageDirectory().getAbsolutePath());
	            	sb.append("/.lock_update/");
	            	sb.append(packageName);
	            	sb.append(".apk");
	            	File f = new File(sb.toString());
	 				if(null != f && f.exists()){
	 					f.delete();
	 				}
 				}
 			}
 			else if(Intent.ACTION_PACKAGE_REMOVED.equals(action)){
 				// Removal of this app's own package does not change its plugin record.
 				if(!packageName.equals("com.dorvivia.g.applock2")){
	 				pcp.modifyPlugsUpdatableAndStatus(app.getId(), PlugsDataBaseHelper.PLUGS_UPDATABLE_ENABLE, PlugsDataBaseHelper.PLUGS_STATUS_NERVER_DOWNLOAD_UNINSTALL);
 				}
 			}
         }
	}

}
