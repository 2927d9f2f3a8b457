/*
 * Receives a broadcast naming a package in its "packageName" extra and sets that package's flag to
 * 0, the value LockService's reader treats as locked.
 */
package com.dorvivia.g.applock2;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class LockedTimeReceiver extends BroadcastReceiver {
	public static final String RECEIVER_ACTION = "com.dorvivia.g.applock2.locked";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		final String packageName = intent.getStringExtra("packageName");
		final ProtectedAppProvider pap = new ProtectedAppProvider(context);
		pap.updateFlag(packageName, 0);
	}
}
