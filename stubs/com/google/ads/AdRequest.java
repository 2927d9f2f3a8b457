/*
 * Stand-in for AdMob's old Android SDK (com.google.ads.AdRequest), an outside ad service that is
 * not rebuilt here. Only the members that com.dorvivia.g.ad.ADModel uses: it holds the test flag
 * and the keywords of a request; nothing is sent anywhere.
 */
package com.google.ads;

import java.util.Set;

public class AdRequest {

	private boolean testing;
	private Set<String> keywords;

	public AdRequest() {
	}

	public void setTesting(boolean testing) {
		this.testing = testing;
	}

	public void setKeywords(Set<String> keywords) {
		this.keywords = keywords;
	}
}
