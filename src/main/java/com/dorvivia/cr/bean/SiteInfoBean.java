/*
 * Describes one download job for SiteFileFetch: the source URL, the directory and file name it is
 * saved under, and how many parts are fetched at once.
 */
package com.dorvivia.cr.bean;

/**
 * 下载任务信息：文件URL、保存目录、文件名及分段(线程)数
 */
public class SiteInfoBean {
	private String siteURL;
	private String filePath;
	private String fileName;
	private int splitter;

	public SiteInfoBean(String url, String filePath, String fileName, int splitterCount) {
		this.siteURL = url;
		this.filePath = filePath;
		this.fileName = fileName;
		this.splitter = splitterCount;
	}

	public String getSiteURL() {
		return siteURL;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public int getSplitter() {
		return splitter;
	}
}
