/*
 * Reports whether an active network is available. It also records in UserInfo preferences whether
 * that network is the "cmwap" mobile access point; ResumeDown reads this flag to refuse downloads.
 */
package com.dorvivia.cr.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import com.dorvivia.g.applock2.R;

/**
 * 检查客户端网络类
 * 
 */
public class CheckNet {
	public Context context;
	public String APP_NAME;

	public CheckNet(Context context) {
		this.context = context;
		APP_NAME = context.getResources().getString(R.string.app_name);
	}
	/**
	 *网络检查
	 * 
	 */
	public boolean checkNetState() {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = connectivityManager
				.getActiveNetworkInfo();
		SharedPreferences prefs = context.getSharedPreferences(
				"UserInfo", Context.MODE_PRIVATE);
		// 有可用网络（网络通道可以使用）
		if (networkinfo != null && networkinfo.isAvailable()) {
			// 获取以mobile方式连接上来的网络
			if (networkinfo.getTypeName().equals("MOBILE")) {
				// 获取接入点名称
				if ("cmwap".equals(networkinfo.getExtraInfo())) {
					// isCmwap is true only for a MOBILE network whose extra info equals "cmwap";
					// every other path, including no network, stores false. commit() writes
					// synchronously before the method returns.
					prefs.edit().putBoolean("isCmwap", true).commit();

				} else {

					prefs.edit().putBoolean("isCmwap", false).commit();
				}
			} else {

				prefs.edit().putBoolean("isCmwap", false).commit();
			}
			return true;
		}
		// 没有网络
		else {
			// With no usable network the user sees a toast, and the method returns false.
			Toast.makeText(context,
			context.getResources().getString(R.string.text_network_unavailable),Toast.LENGTH_LONG).show();
			prefs.edit().putBoolean("isCmwap", false).commit();
			return false;
		}

	}
}
