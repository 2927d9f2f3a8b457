/*
 * Holds app-wide state on the Application object: a Handler that any component can store or fetch
 * as a download callback, and an on-screen-off flag that starts as true.
 */
package com.dorvivia.g.applock2;

import android.app.Application;
import android.os.Handler;

public class ContextValues extends Application {
	private Handler downloadServiceCallback;
	private boolean onScreenOffKillSelf=true;
	public Handler getDownloadServiceCallback() {
		return downloadServiceCallback;
	}

	public void setDownloadServiceCallback(
			Handler downloadServiceCallback) {
		this.downloadServiceCallback = downloadServiceCallback;
	}
	public boolean isOnScreenOffKillSelf() {
		return onScreenOffKillSelf;
	}

	public void setOnScreenOffKillSelf(boolean onScreenOffKillSelf) {
		this.onScreenOffKillSelf = onScreenOffKillSelf;
	}
	

	
}
