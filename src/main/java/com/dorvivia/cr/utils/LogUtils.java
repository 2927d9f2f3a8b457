/*
 * Writes an info-level log line tagged with the caller object's class name.
 */
package com.dorvivia.cr.utils;

import android.util.Log;

public class LogUtils {

	public static void out(Object object, String info) {
		Log.i(object.getClass().getName(), "[    " + info + "    ]");
	}
	
}
