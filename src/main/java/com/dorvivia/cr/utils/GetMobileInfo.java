/*
 * Reads the device IMEI through TelephonyManager and the model name from Build.MODEL.
 */
package com.dorvivia.cr.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

public class GetMobileInfo {
	private Context context;
	public GetMobileInfo(Activity ac) {
		context= ac;

	}
	/**
	 * IMEI号码获取
	 * 
	 * @return
	 */
	public String GetIMEI() {
		//IMEI 设备唯一标识
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		// getDeviceId needs the READ_PHONE_STATE permission and can return null, for example on
		// devices without telephony.
		return tm.getDeviceId();
	}
	/**
	 * MODEL 型号获取
	 * @return
	 */
	public String GetMODEL() {
		return Build.MODEL;
	}
}
