/*
 * Stand-in for AdMob's old Android SDK (com.google.ads.AdView), an outside ad service that is not
 * rebuilt here. A plain, empty view: loadAd fetches nothing and leaves it empty. Only the members
 * that com.dorvivia.g.ad.ADModel uses.
 */
package com.google.ads;

import android.app.Activity;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout {

	public AdView(Activity activity, AdSize adSize, String adUnitId) {
		super(activity);
	}

	/** No ad service here: the view stays empty. */
	public void loadAd(AdRequest adRequest) {
	}
}
