/*
 * Downloads one file in several parts at once and can resume after a stop. run() either reloads
 * part positions from the .info file or asks the server for the length, splits it into ranges and
 * preallocates the file. It then starts one FileSplitterFetch per part; each writes its byte range
 * from an HTTP Range request and advances its own nStartPos entry. The outer thread polls every
 * 300 ms, saves the positions, reports size and percentage to the Handler, and ends on completion,
 * on a part failure or after siteStop().
 */
package com.dorvivia.cr.utils;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.dorvivia.cr.bean.SiteInfoBean;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * 分段断点续传下载：按SiteInfoBean的分段数用HTTP Range请求下载文件，
 * 各段位置记录在"文件名.info"中以便续传，全部完成后删除该记录文件。
 * <p>
 * 回调消息：0 已取得文件长度；1 已下载字节数更新(downSize)；5 进度百分比(data "progress")；
 * 2 下载完成；-1 下载出错(data "error")；-2 服务器拒绝或未给出文件长度；-3 超时；-10 已停止
 */
public class SiteFileFetch extends Thread {
	private static final int CONNECT_TIMEOUT = 10000;
	private static final int READ_TIMEOUT = 20000;
	private static final int SLEEP_MILLIS = 300;

	private SiteInfoBean siteInfoBean;
	private Handler callback;
	private File file;
	private File tmpFile;
	/**
	 * Stays true only when no .info file exists; only a fresh download asks the server for the
	 * length.
	 */
	private boolean bFirst = true;
	private long fileLength = -1;
	private long[] nStartPos;
	private long[] nEndPos;
	private FileSplitterFetch[] fileSplitterFetch;
	/**
	 * Set by siteStop from another thread and read by the polling loop once per round.
	 */
	private volatile boolean bStop = false;
	private volatile boolean finishAll = false;

	/** 已下载的字节数 */
	public int downSize;

	public SiteFileFetch(Handler callback, SiteInfoBean site) throws IOException {
		this.callback = callback;
		this.siteInfoBean = site;
		File dir = new File(site.getFilePath());
		if (!dir.exists()) {
			dir.mkdirs();
		}
		file = new File(dir, site.getFileName());
		tmpFile = new File(dir, site.getFileName() + ".info");
	}

	public void run() {
		try {
			if (tmpFile.exists()) {
				bFirst = false;
				// A resumed download takes its length and part count from the file, so the bean's
				// splitter count is not used then.
				readPos();
			} else {
				nStartPos = new long[siteInfoBean.getSplitter()];
				nEndPos = new long[siteInfoBean.getSplitter()];
			}
			if (bFirst) {
				HttpURLConnection conn = openConnection();
				int responseCode = conn.getResponseCode();
				// Any 4xx or 5xx answer ends the job with -2 before the target file is created.
				if (responseCode >= 400) {
					conn.disconnect();
					finish(-2, null);
					return;
				}
				// getContentLength gives -1 when the length is unknown or too big for an int; the
				// check below turns that into -2.
				fileLength = conn.getContentLength();
				conn.disconnect();
				if (fileLength <= 0) {
					finish(-2, null);
					return;
				}
				// End positions are exclusive, and the last part takes the remainder. For example,
				// length 10 in 3 parts gives 10/3 = 3, so the ranges are [0,3), [3,6) and [6,10).
				int count = nStartPos.length;
				for (int i = 0; i < count; i++) {
					nStartPos[i] = i * (fileLength / count);
					nEndPos[i] = i == count - 1 ? fileLength : (i + 1) * (fileLength / count);
				}
				// Setting the full length first lets each part seek to its own offset and write
				// independently.
				RandomAccessFile raf = new RandomAccessFile(file, "rw");
				raf.setLength(fileLength);
				raf.close();
				writePos();
			}
			// On resume this counts the bytes already fetched; for example, length 100 with 40
			// remaining gives 60.
			downSize = (int) (fileLength - remaining());
			send(0, null);

			fileSplitterFetch = new FileSplitterFetch[nStartPos.length];
			for (int i = 0; i < nStartPos.length; i++) {
				fileSplitterFetch[i] = new FileSplitterFetch(i);
				fileSplitterFetch[i].start();
			}

			int lastProgress = -1;
			// Each round checks the parts, stops them all on a failure or a stop request, saves
			// positions, reports, then exits or sleeps. Positions are saved before any exit so
			// that a failed or stopped job resumes where it left off.
			while (true) {
				boolean allDone = true;
				FileSplitterFetch failed = null;
				for (FileSplitterFetch fetch : fileSplitterFetch) {
					if (!fetch.done) {
						allDone = false;
					} else if (fetch.failure != 0) {
						failed = fetch;
					}
				}
				if (failed != null || bStop) {
					stopParts();
				}
				writePos();
				int newSize = (int) (fileLength - remaining());
				// lastProgress < 0 forces messages 1 and 5 in the first round even when no bytes
				// have arrived yet.
				if (newSize != downSize || lastProgress < 0) {
					downSize = newSize;
					send(1, null);
					// Multiplying by 100L keeps the product in long range; 60 of 200 bytes gives
					// 30.
					int progress = (int) (downSize * 100L / fileLength);
					if (progress != lastProgress) {
						lastProgress = progress;
						Bundle data = new Bundle();
						data.putInt("progress", progress);
						send(5, data);
					}
				}
				if (failed != null) {
					Bundle data = null;
					// Only a -1 failure carries a message; -2 and -3 are sent without data.
					if (failed.failure == -1) {
						data = new Bundle();
						data.putString("error", failed.error);
					}
					finish(failed.failure, data);
					return;
				}
				if (bStop) {
					finish(-10, null);
					return;
				}
				if (allDone) {
					break;
				}
				sleep(SLEEP_MILLIS);
			}
			// The record is removed only after every part is done; any earlier exit leaves it for
			// a resume.
			tmpFile.delete();
			finish(2, null);
		} catch (SocketTimeoutException e) {
			e.printStackTrace();
			finish(-3, null);
		} catch (ConnectException e) {
			e.printStackTrace();
			finish(-2, null);
		} catch (Exception e) {
			e.printStackTrace();
			Bundle data = new Bundle();
			data.putString("error", String.valueOf(e.getMessage()));
			finish(-1, data);
		}
	}

	public long getFileSize() {
		return fileLength;
	}

	public Handler getCallback() {
		return callback;
	}

	/**
	 * 停止下载，已下载的位置保留在.info文件中
	 */
	public void siteStop() {
		// Parts check their flag before each read; the polling loop then saves positions and sends
		// -10.
		bStop = true;
		stopParts();
	}

	/**
	 * 下载是否已结束(完成、失败或停止)
	 */
	public boolean isFinishAll() {
		return finishAll;
	}

	private void stopParts() {
		// Null until run() creates the parts, so a stop before that only sets bStop.
		if (fileSplitterFetch != null) {
			for (FileSplitterFetch fetch : fileSplitterFetch) {
				fetch.stop = true;
			}
		}
	}

	/**
	 * Sum of unfetched bytes over all parts, using the exclusive end positions.
	 */
	private long remaining() {
		long remain = 0;
		for (int i = 0; i < nStartPos.length; i++) {
			remain += nEndPos[i] - nStartPos[i];
		}
		return remain;
	}

	private HttpURLConnection openConnection() throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(
				siteInfoBean.getSiteURL()).openConnection();
		conn.setConnectTimeout(CONNECT_TIMEOUT);
		conn.setReadTimeout(READ_TIMEOUT);
		return conn;
	}

	private void finish(int what, Bundle data) {
		// Set before sending, so a handler that calls isFinishAll() on this message already sees
		// true.
		finishAll = true;
		send(what, data);
	}

	private void send(int what, Bundle data) {
		Message msg = callback.obtainMessage(what);
		if (data != null) {
			msg.setData(data);
		}
		msg.sendToTarget();
	}

	/**
	 * .info文件：文件长度、分段数，再依次为各段的起止位置
	 */
	private synchronized void writePos() throws IOException {
		// Overwrites the whole file on each call; readPos depends on this exact order and on the
		// long and int widths.
		DataOutputStream output = new DataOutputStream(new FileOutputStream(tmpFile));
		output.writeLong(fileLength);
		output.writeInt(nStartPos.length);
		for (int i = 0; i < nStartPos.length; i++) {
			output.writeLong(nStartPos[i]);
			output.writeLong(nEndPos[i]);
		}
		output.close();
	}

	private void readPos() throws IOException {
		DataInputStream input = new DataInputStream(new FileInputStream(tmpFile));
		fileLength = input.readLong();
		int count = input.readInt();
		nStartPos = new long[count];
		nEndPos = new long[count];
		for (int i = 0; i < count; i++) {
			nStartPos[i] = input.readLong();
			nEndPos[i] = input.readLong();
		}
		input.close();
	}

	/**
	 * 下载一段：从nStartPos[index]到nEndPos[index]，边下载边推进nStartPos[index]
	 */
	private class FileSplitterFetch extends Thread {
		private int index;
		volatile boolean stop = false;
		volatile boolean done = false;
		volatile int failure = 0;
		String error;

		FileSplitterFetch(int index) {
			this.index = index;
		}

		public void run() {
			try {
				// A part already finished in an earlier run makes no request at all.
				if (nStartPos[index] < nEndPos[index]) {
					fetch();
				}
			} catch (SocketTimeoutException e) {
				e.printStackTrace();
				failure = -3;
			} catch (ConnectException e) {
				e.printStackTrace();
				failure = -2;
			} catch (IOException e) {
				e.printStackTrace();
				error = String.valueOf(e.getMessage());
				failure = -1;
			}
			done = true;
		}

		private void fetch() throws IOException {
			HttpURLConnection conn = openConnection();
			// HTTP ranges are inclusive, hence end - 1: part [3,6) asks for bytes=3-5.
			conn.setRequestProperty("Range", "bytes=" + nStartPos[index] + "-"
					+ (nEndPos[index] - 1));
			int responseCode = conn.getResponseCode();
			// A 200 means the server ignored Range and is sending the whole file. That is accepted
			// only for a part starting at byte 0, whose loop then stops at nEndPos.
			if (responseCode != HttpURLConnection.HTTP_PARTIAL
					&& !(responseCode == HttpURLConnection.HTTP_OK && nStartPos[index] == 0)) {
				conn.disconnect();
				failure = -2;
				return;
			}
			InputStream input = conn.getInputStream();
			RandomAccessFile output = new RandomAccessFile(file, "rw");
			output.seek(nStartPos[index]);
			byte[] buffer = new byte[4096];
			int len;
			while (!stop && nStartPos[index] < nEndPos[index]
					&& (len = input.read(buffer)) > 0) {
				// Trims the last chunk so a part never writes past its end, for example when a
				// full 200 response keeps sending.
				len = (int) Math.min(len, nEndPos[index] - nStartPos[index]);
				output.write(buffer, 0, len);
				// The polling thread reads this entry to compute progress and to save resume
				// positions.
				nStartPos[index] += len;
			}
			output.close();
			input.close();
			conn.disconnect();
			// The stream ended before the range was filled and no stop was requested, so the part
			// reports failure -1.
			if (!stop && nStartPos[index] < nEndPos[index]) {
				error = "connection closed early";
				failure = -1;
			}
		}
	}
}
