/*
 * Fetches a URL with HTTP GET, either directly or through the system's default proxy, and returns
 * the body as trimmed UTF-8 text or as an open stream. Both text methods share readContent, which
 * sets the timeouts, reads the whole body and disconnects. Any exception in them is printed and
 * turned into null.
 */
package com.dorvivia.cr.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

/**
 * HTTP GET 请求
 */
public class HttpGetConnection {
	/**
	 * Timeouts in milliseconds, used by every request here: 10 s to connect and 20 s while waiting
	 * for data.
	 */
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 20000;

	/**
	 * 获取URL返回的内容，失败时返回null
	 */
	public String getContentFromURL(String strUrl) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(strUrl)
					.openConnection();
			return readContent(conn);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 通过运营商的WAP网关(系统APN代理)获取URL返回的内容，失败时返回null
	 */
	@SuppressWarnings("deprecation")
	public String conByCnwap(String strUrl) {
		try {
			// With no default proxy configured, the InetSocketAddress constructor rejects the host
			// or port, and the method returns null.
			String host = android.net.Proxy.getDefaultHost();
			int port = android.net.Proxy.getDefaultPort();
			Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
					host, port));
			HttpURLConnection conn = (HttpURLConnection) new URL(strUrl)
					.openConnection(proxy);
			return readContent(conn);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * 获取URL返回内容的输入流
	 */
	public InputStream getDataSource(String strUrl) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(strUrl)
				.openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		// The caller owns the returned stream and must close it; this method does not disconnect.
		return conn.getInputStream();
	}

	private String readContent(HttpURLConnection conn) throws IOException {
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		InputStream is = conn.getInputStream();
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int len;
		while ((len = is.read(buffer)) != -1) {
			bos.write(buffer, 0, len);
		}
		is.close();
		conn.disconnect();
		// trim() removes leading and trailing whitespace, such as a trailing newline from the
		// server.
		return new String(bos.toByteArray(), "UTF-8").trim();
	}
}
