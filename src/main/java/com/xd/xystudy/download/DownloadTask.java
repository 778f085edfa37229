/*
 * Downloads one URL on its own thread with an HTTP GET, streaming the body into the file at path,
 * reporting byte progress and always reporting completion. running is set before the thread starts
 * and cleared before onFinish, which lets DownloadManager tell a live task from a finished one.
 * Listener callbacks run on the download thread.
 */
package com.xd.xystudy.download;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.impl.client.DefaultHttpClient;

import com.xd.xystudy.http.RequestFactory;

/**
 * 下载任务:HTTP GET写入下载目录下的文件
 */
public class DownloadTask implements Runnable {

	public interface DownloadListener {
		void onProgress(DownloadTask task, long done, long total);

		void onFinish(DownloadTask task, boolean success);
	}

	public final String url;
	public final String path;
	private final DownloadListener listener;
	/**
	 * volatile because it is written on the download thread and read from DownloadManager's caller
	 * threads.
	 */
	private volatile boolean running = false;

	public DownloadTask(String url, String path, DownloadListener listener) {
		this.url = url;
		this.path = path;
		this.listener = listener;
	}

	/**
	 * 同一地址总是得到同一文件路径
	 */
	public static String fileNameFor(String prefix, String url) {
		// For a URL ending in /app/v2.apk?x=1 the name is v2.apk?x=1, then v2.apk, and ext is
		// .apk; a name without a dot gives no extension. The hash of the full URL, query included,
		// keeps names stable per URL.
		String name = url.substring(url.lastIndexOf('/') + 1);
		int query = name.indexOf('?');
		if (query >= 0) {
			name = name.substring(0, query);
		}
		int dot = name.lastIndexOf('.');
		String ext = dot >= 0 ? name.substring(dot) : "";
		return DownloadManager.getDownloadDir() + prefix + "_" + Integer.toHexString(url.hashCode()) + ext;
	}

	public boolean isRunning() {
		return running;
	}

	void start() {
		running = true;
		new Thread(this, "download").start();
	}

	@Override
	public void run() {
		boolean success = false;
		DefaultHttpClient client = new DefaultHttpClient();
		try {
			HttpResponse response = client.execute(RequestFactory.createGet(url));
			HttpEntity entity = response.getEntity();
			// Only status 200 with a body counts; any other status leaves success false and writes
			// no file.
			if (response.getStatusLine().getStatusCode() == 200 && entity != null) {
				// getContentLength is -1 when the length is unknown, and listeners receive that as
				// total.
				long total = entity.getContentLength();
				File file = new File(path);
				file.getParentFile().mkdirs();
				InputStream in = entity.getContent();
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				long done = 0;
				int n;
				while ((n = in.read(buffer)) != -1) {
					out.write(buffer, 0, n);
					done += n;
					if (listener != null) {
						listener.onProgress(this, done, total);
					}
				}
				out.close();
				in.close();
				success = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			client.getConnectionManager().shutdown();
			running = false;
			if (listener != null) {
				listener.onFinish(this, success);
			}
		}
	}
}
