/*
 * Holds one plugin's listing data from a catalogue together with a local download/install status,
 * and defines a sort order for plugin lists. The publish time is kept in seconds and multiplied by
 * 1000 wherever it is compared with System.currentTimeMillis(). isNewPlugin and compareTo use the
 * same three-day window. Items published inside that window count as new, and compareTo gives them
 * a +5 weight bonus before sorting by weight in descending order.
 */
package com.dorvivia.cr.bean;

import java.io.Serializable;
import java.util.Date;

public class PluginBean implements Serializable, Comparable<PluginBean>{
	public static final int PLUGS_STATUS_NERVER_DOWNLOAD_UNINSTALL = -1;	// 初始状态：未下载未安装
	public static final int PLUGS_STATUS_DOWNLOADED_UNINSTALL = 0;			// 已下载未安装
	public static final int PLUGS_STATUS_INSTALLED = 1;						// 已安装
	
	private static final long serialVersionUID = 3698887949752093544L;
	private String appName;					// APP名称
	private String packageName;				// 包名
	private String detailLink;				// 介绍、下载URL
	private String iconAddress;				// 图标URL
	private int category;					// 分类
	private int versionCode;				// 版本号
	private String versionName;				// 版本名称
	private String apkAddress;				// 安装包URL
	/**
	 * Publish time in seconds since the epoch, not milliseconds; both time checks below scale it
	 * by 1000L.
	 */
	private long pubDate;					// 发布时间
	private int weight;						// 权重
	/**
	 * Starts at -1 (neither downloaded nor installed) and only changes through setStatus, normally
	 * to one of the three constants above.
	 */
	private int status = PLUGS_STATUS_NERVER_DOWNLOAD_UNINSTALL;	// 插件状态
	
	public String getAppName() {
		return appName;
	}
	public void setAppName(String appName) {
		this.appName = appName;
	}
	public String getPackageName() {
		return packageName;
	}
	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
	public String getDetailLink() {
		return detailLink;
	}
	public void setDetailLink(String detailLink) {
		this.detailLink = detailLink;
	}
	public String getIconAddress() {
		return iconAddress;
	}
	public void setIconAddress(String iconAddress) {
		this.iconAddress = iconAddress;
	}
	public int getCategory() {
		return category;
	}
	public void setCategory(int category) {
		this.category = category;
	}
	public int getVersionCode() {
		return versionCode;
	}
	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}
	public String getVersionName() {
		return versionName;
	}
	public void setVersionName(String versionName) {
		this.versionName = versionName;
	}
	public String getApkAddress() {
		return apkAddress;
	}
	public void setApkAddress(String apkAddress) {
		this.apkAddress = apkAddress;
	}
	public long getPubDate() {
		return pubDate;
	}
	public void setPubDate(long pubDate) {
		this.pubDate = pubDate;
	}
	public int getWeight() {
		return weight;
	}
	public void setWeight(int weight) {
		this.weight = weight;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	
	/** 判断是否为新程序，以三天为界限 **/
	public boolean isNewPlugin(){
		// 1000 * 60 * 60 * 24 * 3 = 259,200,000 ms, which is three days. The L suffixes keep the
		// product in long arithmetic.
		long timePeriod = 1000L * 60L * 60L * 24L * 3L;
		long deadline = System.currentTimeMillis() - timePeriod;
		
		Date curDate = new Date(deadline);
		// Prints the cutoff and the publish date to standard output as a trace; this does not
		// affect the result.
		System.out.println("curDate:" + curDate.toLocaleString());
		
		Date pubDate = new Date(this.pubDate * 1000L);
		System.out.println("pubDate:" + pubDate.toLocaleString());
		
		// The test is strictly greater. A plugin published one day ago is after the cutoff, so it
		// returns true; one published exactly at the cutoff returns false.
		if((this.pubDate * 1000L) > deadline)
			return true;
		else 
			return false;
	}
	
	@Override
	public int compareTo(PluginBean another) {
		// The cutoff is read from the clock on each call, so an item can drop out of the recent
		// window between two comparisons.
		long timePeriod = 1000L * 60L * 60L * 24L * 3L;
		long deadline = System.currentTimeMillis() - timePeriod;
		int iWeight = weight;
		int anotherWeight = another.weight;
		
		if(pubDate * 1000L > deadline)
			iWeight = iWeight + 5;
		
		if(another.pubDate * 1000L > deadline)
			anotherWeight = anotherWeight + 5;
		
		// Higher adjusted weight sorts first. Example: this plugin has weight 3 and is recent, so
		// 3 + 5 = 8; the other has weight 6 and is old, so it stays 6. The method returns 6 - 8 =
		// -2, which places this plugin before the other.
		return (anotherWeight - iWeight);
	}
}
