/*
 * Keeps one process-wide instance mapping each target file path to its latest DownloadTask, plus a
 * static download directory that DownloadTask.fileNameFor prepends to names.
 */
package com.xd.xystudy.download;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * 下载管理:按文件路径记录下载任务
 */
public class DownloadManager {

	private static String downloadDir = "";
	private static DownloadManager instance;

	private final Map<String, DownloadTask> tasks = new HashMap<String, DownloadTask>();

	public static void setDownloadDir(String dir) {
		downloadDir = dir;
	}

	public static String getDownloadDir() {
		return downloadDir;
	}

	public static synchronized DownloadManager getInstance(Context context) {
		if (instance == null) {
			instance = new DownloadManager();
		}
		return instance;
	}

	public synchronized DownloadTask getTask(String path) {
		return tasks.get(path);
	}

	/**
	 * 开始下载url到path;同一路径正在下载时返回原任务
	 */
	public synchronized DownloadTask startTask(String url, String path, DownloadTask.DownloadListener listener) {
		DownloadTask task = tasks.get(path);
		// A finished task for the path is replaced; while the old one runs, a repeat caller's
		// listener is not attached and gets no callbacks.
		if (task != null && task.isRunning()) {
			return task;
		}
		task = new DownloadTask(url, path, listener);
		tasks.put(path, task);
		task.start();
		return task;
	}
}
