/*
 * Static string helpers: URL-safe Base64 encoding, and taking the last path segment of a URL.
 */
package com.dorvivia.cr.utils;

import android.util.Base64;

/**
 * 工具类
 */
public class UtilsTools {

	/**
	 * 将请求数据编码为可直接放入URL的字符串(URL安全的Base64，无换行无填充)
	 */
	public static String encode(byte[] data) {
		return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP
				| Base64.NO_PADDING);
	}

	/**
	 * 截取URL最后一个"/"之后的文件名
	 */
	public static String cutString(String url) {
		// With no "/", lastIndexOf gives -1 and the whole string is returned.
		return url.substring(url.lastIndexOf("/") + 1);
	}
}
