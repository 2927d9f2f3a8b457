/*
 * Stand-in for AdMob's old Android SDK (com.google.ads.AdSize), an outside ad service that is
 * not rebuilt here. Only the member that com.dorvivia.g.ad.ADModel uses: the BANNER size.
 */
package com.google.ads;

public class AdSize {

	/** The 320x50 banner. */
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
