/*
 * Builds server URLs from fixed parts: the upgrade check joins the domain, a path carrying
 * CHANNEL, and the caller's data string appended as given.
 */
package com.dorvivia.cr.utils;

/**
 * 
 * <p>作用</p>
 * URL管理类
 */
public class URLManage {

	public static final int CHECKOUT_UPGRADE = 1;

	public static final String CHANNEL = "lock2_gm_ad";

	private static final String MAIN_DOMAIN = "http://wap.lockapp.example/";

	private static final String MODE = "newwap";

	private static final String CHECK_UPDATE_URL = "wallpaper/newwap/data.php?softid=check&channel="
			+ CHANNEL + "&data=";

	/**
	 * Returns null for any request code other than CHECKOUT_UPGRADE.
	 */
	public String getURL(int Request, String data) {

		String BackURL = null;

		switch (Request) {
		case CHECKOUT_UPGRADE:
			BackURL = getUpgradeURL(data);
			break;
		}

		return BackURL;

	}

	public String getChannel() {
		return CHANNEL;
	}

	public String getMode() {
		return MODE;
	}

	private String getUpgradeURL(String data) {
		return MAIN_DOMAIN + CHECK_UPDATE_URL + data;
	}

}
