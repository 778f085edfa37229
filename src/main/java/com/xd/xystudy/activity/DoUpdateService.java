/*
 * Runs an update download named by the "url" extra: it posts an ongoing notification, hands the
 * URL to the shared DownloadManager under a file name derived from it, and acts as the listener
 * for progress and completion. Callbacks arrive on the download thread, so each notification
 * change is posted to the main-thread handler. On success it opens the file with the package
 * installer view intent; either way it clears the ongoing state and stops itself.
 */
package com.xd.xystudy.activity;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.xd.xystudy.download.DownloadManager;
import com.xd.xystudy.download.DownloadTask;

import java.io.File;

/**
 * 下载更新包:通知栏显示进度,下载完成后打开安装
 */
public class DoUpdateService extends Service implements DownloadTask.DownloadListener
{
	private static final int NOTIFY_ID = 1;

	private final Handler handler = new Handler(Looper.getMainLooper());
	private Notification.Builder builder;
	/**
	 * Last percent shown; starting at -1 makes the first callback, even at 0%, update the
	 * notification.
	 */
	private int lastPercent = -1;

	@Override
	public IBinder onBind(Intent intent)
	{
		return null;
	}

	@Override
	public int onStartCommand(Intent intent,int flags,int startId)
	{
		String url = intent.getStringExtra("url");
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
		{
			// From Android O a notification must belong to a channel, so the channel is created
			// before the builder that names it.
			manager.createNotificationChannel(new NotificationChannel("update","软件更新",NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this,"update");
		}
		else
		{
			builder = new Notification.Builder(this);
		}
		builder.setSmallIcon(android.R.drawable.stat_sys_download).setContentTitle("正在下载更新").setOngoing(true);
		manager.notify(NOTIFY_ID,builder.build());
		DownloadManager.getInstance(getApplicationContext()).startTask(url,DownloadTask.fileNameFor("xystudy",url),this);
		return START_NOT_STICKY;
	}

	@Override
	public void onProgress(DownloadTask task,final long done,final long total)
	{
		// Whole percent received, e.g. 512000 of 2048000 bytes gives 25; with an unknown total it
		// stays 0 and the bar is indeterminate. Repeats are skipped, so notify runs about once per
		// percent.
		final int percent = total > 0 ? (int) (done * 100 / total) : 0;
		if (percent == lastPercent)
		{
			return;
		}
		lastPercent = percent;
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				builder.setProgress(100,percent,total <= 0).setContentText(percent + "%");
				((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFY_ID,builder.build());
			}
		});
	}

	@Override
	public void onFinish(final DownloadTask task,final boolean success)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				builder.setOngoing(false).setProgress(0,0,false).setSmallIcon(android.R.drawable.stat_sys_download_done);
				if (success)
				{
					Intent install = new Intent(Intent.ACTION_VIEW);
					install.setDataAndType(Uri.fromFile(new File(task.path)),"application/vnd.android.package-archive");
					install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					builder.setContentTitle("更新下载完成").setContentText(null);
					startActivity(install);
				}
				else
				{
					builder.setContentTitle("更新下载失败").setContentText(null);
				}
				((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFY_ID,builder.build());
				stopSelf();
			}
		});
	}
}
