/*
 * Downloads one image through SiteFileFetch. When the fetch reports completion (what 2), it posts
 * WHAT_LOAD_SUCCESS to the caller's handler with the image's position in arg1. Other fetch
 * messages, and an IOException from starting the fetch, send nothing to the caller.
 */
package com.dorvivia.cr.utils;

import android.os.Handler;
import android.os.Message;

import com.dorvivia.cr.bean.SiteInfoBean;

import java.io.IOException;

/**
 * 异步下载图片，下载完成后通知callback
 */
public class AsynImageLoader {
	public static final int WHAT_LOAD_SUCCESS = 1;

	private Handler callback;

	private String imageUrl;

	/** 当前图片下载完成，保存至本地的路径 */
	private String imagePath;

	private String imageName;

	/** 图片下标，下载完成后回传给callback */
	private int position;

	public AsynImageLoader(int position, String imageUrl, String imageName,
			String imagePath, Handler callback) {
		this.position = position;
		this.imageUrl = imageUrl;
		this.imageName = imageName;
		this.imagePath = imagePath;
		this.callback = callback;
	}

	public void load() {
		SiteInfoBean siteInfoBean = new SiteInfoBean(imageUrl, imagePath,
				imageName, 1);
		SiteFileFetch siteFileFetch = null;
		try {
			siteFileFetch = new SiteFileFetch(downloadCallback, siteInfoBean);
			siteFileFetch.start();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Built with the no-argument Handler constructor, so the loader must be created on a thread
	 * that has a Looper, and its messages are handled on that thread.
	 */
	private Handler downloadCallback = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			final int what = msg.what;
			// 2: 下载完成
			if (2 == what) {
				Message message = callback.obtainMessage();
				message.what = WHAT_LOAD_SUCCESS;
				message.arg1 = position;
				message.sendToTarget();
			}
		}
	};
}
