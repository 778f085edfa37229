/*
 * Runs the splash screen. onCreate calls checkVersion, which creates messageHandler and records
 * startTime before submitting a VersionCheckTask, so both must exist before any result or
 * autoLogin message arrives. The version result chooses between no update, an optional update
 * dialog and a forced update dialog, and the paths that carry on call autoLogin. autoLogin either
 * submits a LoginTask with saved credentials or posts message 0 directly. handleMessage2 holds
 * back both message 0 and the login result until at least 3000 ms have passed since startTime,
 * then opens GuideActivity on first launch or MainActivity otherwise.
 */
package com.xd.xystudy.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import com.xd.xystudy.R;
import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.bean.StudentInfo;
import com.xd.xystudy.download.DownloadManager;
import com.xd.xystudy.download.DownloadTask;
import com.xd.xystudy.task.LoginTask;
import com.xd.xystudy.task.VersionCheckTask;
import com.xd.xystudy.timer.DeviceUtil;
import com.xd.xystudy.timer.LoginPrefs;
import com.xd.xystudy.timer.UserDataCache;

public class StartActivity extends BaseActivity
{
	private ActivityHandler<StartActivity>	messageHandler;

	/**
	 * Time the version check started; waitForSplash measures the splash duration from it.
	 */
	private long							startTime;

	/**
	 * Starts MainActivity with the "dialog" extra set to true and finishes this activity, so back
	 * does not return to the splash.
	 */
	private void openMain(Activity aty)
	{
		Intent mainActivity = new Intent(aty,MainActivity.class);
		mainActivity.putExtra("dialog",true);
		aty.startActivity(mainActivity);
		this.finish();
	}

	private void handleVersionInfo(VersionCheckTask.UpdateInfo updateInfo)
	{
		String versionName = DeviceUtil.getVersionName(getApplicationContext());
		// must is -1 for no update, 0 for an optional update and 1 for a forced one; any other
		// value does nothing here.
		if (updateInfo.must == -1)
		{
			autoLogin();
		}
		else if (updateInfo.must == 0)
		{
			// The download task is looked up by the file name derived from the update URL, so a
			// download already running for that URL is detected.
			String path = DownloadTask.fileNameFor("xystudy",updateInfo.url);
			DownloadManager downloadManager = DownloadManager.getInstance(getApplicationContext());
			DownloadTask downloadTask = downloadManager.getTask(path);
			if (downloadTask != null && downloadTask.isRunning())
			{
				// An optional update that is already downloading is not offered again, and startup
				// carries on.
				autoLogin();
			}
			else
			{
				String message = String.format("当前版本%s,有新版本%s可更新,%s,是否升级?",versionName,updateInfo.version,updateInfo.content);
				showUpdateDialog(message,updateInfo.url,updateInfo.version,false);
			}
		}
		else if (updateInfo.must == 1)
		{
			String path = DownloadTask.fileNameFor("xystudy",updateInfo.url);
			DownloadManager downloadManager = DownloadManager.getInstance(getApplicationContext());
			DownloadTask downloadTask = downloadManager.getTask(path);
			if (downloadTask != null && downloadTask.isRunning())
			{
				// A forced update that is already downloading only shows a toast; startup does not
				// continue.
				Toast.makeText(this,"正在下载更新,请等待更新完成",Toast.LENGTH_LONG).show();
			}
			else
			{
				String message = String.format("当前版本%s,有新版本%s可更新,%s,是否升级?",versionName,updateInfo.version,updateInfo.content);
				showUpdateDialog(message,updateInfo.url,updateInfo.version,true);
			}
		}
	}

	/** 显示升级提示框 */
	private void showUpdateDialog(String message,final String url,String version,boolean must)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the user must press one of the two buttons.
		builder.setCancelable(false);
		builder.setTitle("发现新版本");
		builder.setMessage(message);
		if (must)
		{
			builder.setPositiveButton("退出",new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,int which)
				{
					StartActivity.this.finish();
				}
			});
			// Starts DoUpdateService with the URL but does not call autoLogin, so the app stays on
			// this screen during a forced update.
			builder.setNegativeButton("立即升级",new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,int which)
				{
					Intent updateIntent = new Intent(StartActivity.this,DoUpdateService.class);
					updateIntent.putExtra("url",url);
					StartActivity.this.startService(updateIntent);
					Toast.makeText(StartActivity.this,"开始更新,通知栏查看下载状态",Toast.LENGTH_LONG).show();
				}
			});
		}
		else
		{
			builder.setPositiveButton("以后再说",new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,int which)
				{
					autoLogin();
				}
			});
			builder.setNegativeButton("立即升级",new DialogInterface.OnClickListener()
			{
				@Override
				public void onClick(DialogInterface dialog,int which)
				{
					Intent updateIntent = new Intent(StartActivity.this,DoUpdateService.class);
					updateIntent.putExtra("url",url);
					StartActivity.this.startService(updateIntent);
					// Unlike the forced case, startup continues while the download runs.
					autoLogin();
					Toast.makeText(StartActivity.this,"开始更新,通知栏查看下载状态",Toast.LENGTH_LONG).show();
				}
			});
		}
		builder.show();
	}

	/** 软件版本检查 */
	private void checkVersion()
	{
		messageHandler = new ActivityHandler<StartActivity>(this);
		startTime = System.currentTimeMillis();
		VersionCheckTask task = new VersionCheckTask(this);
		task.resultCode = AppConstants.SEQ_26;
		task.submit();
	}

	private void autoLogin()
	{
		// Message 0 skips login and goes straight to the guide or main screen; it is also sent
		// when auto-login is on but the saved ID or password is empty.
		if (LoginPrefs.isAutoLogin(getApplicationContext()))
		{
			String idNum = LoginPrefs.getUserName(getApplicationContext());
			String password = LoginPrefs.getPassword(getApplicationContext());
			if (!TextUtils.isEmpty(idNum) && !TextUtils.isEmpty(password))
			{
				LoginTask task = new LoginTask(this);
				task.resultCode = AppConstants.SEQ_1;
				LoginTask.LoginRequest params = new LoginTask.LoginRequest();
				params.idNumber = idNum;
				params.password = password;
				task.params = params;
				task.submit();
			}
			else
			{
				messageHandler.sendEmptyMessage(0);
			}
		}
		else
		{
			messageHandler.sendEmptyMessage(0);
		}
	}

	/** 启动页至少显示3秒 */
	private boolean waitForSplash(Message message)
	{
		// Sends the message again after the rest of the 3000 ms and returns true. For example,
		// 1200 ms elapsed delays it 1800 ms, and 3000 ms or more returns false at once.
		long duration = System.currentTimeMillis() - startTime;
		long waitimes = 3000 - duration;
		if (waitimes > 0)
		{
			// A copy is posted because the message being handled is still in use by the looper and
			// is recycled after dispatch; the copy keeps what and obj, so the same branch runs
			// again later.
			messageHandler.sendMessageDelayed(Message.obtain(message),waitimes);
			return true;
		}
		return false;
	}

	@Override
	protected void deliverResult(ApiRequest request)
	{
		Message msg = new Message();
		msg.what = request.resultCode;
		msg.obj = request;
		messageHandler.sendMessage(msg);
	}

	@Override
	void handleMessage2(BaseActivity activity,Message message)
	{
		super.handleMessage2(activity,message);
		if (message.what == 0)
		{
			if (waitForSplash(message))
			{
				return;
			}
			// The first-launch flag is cleared before GuideActivity opens, so the guide appears
			// only once.
			if (LoginPrefs.isFirstLogin(getApplicationContext()))
			{
				LoginPrefs.saveFirstLogin(getApplicationContext(),false);
				Intent guideActivity = new Intent(activity,GuideActivity.class);
				activity.startActivity(guideActivity);
				this.finish();
			}
			else
			{
				openMain(activity);
			}
		}
		else if (message.what == AppConstants.SEQ_1)
		{
			ApiRequest request = (ApiRequest) message.obj;
			if (waitForSplash(message))
			{
				return;
			}
			if (request.success)
			{
				StudentInfo studentInfo = (StudentInfo) request.items;
				AppConstants.student = studentInfo;
				// The token is taken from the student info, or set to null if the server returned
				// none.
				AppConstants.sessionToken = studentInfo != null ? studentInfo.token : null;
				if (studentInfo != null)
				{
					UserDataCache.saveStudentInfo(studentInfo);
				}
				openMain(activity);
			}
			else
			{
				// A failed auto-login still opens the main screen, after a toast with the error
				// number and text.
				Toast.makeText(this,String.format("自动登录失败:%d/%s",request.errorNum,request.errorInfo),Toast.LENGTH_SHORT).show();
				openMain(activity);
			}
		}
		else if (message.what == AppConstants.SEQ_26)
		{
			ApiRequest request = (ApiRequest) message.obj;
			if (request.success)
			{
				VersionCheckTask.UpdateInfo updateInfo = (VersionCheckTask.UpdateInfo) request.items;
				this.handleVersionInfo(updateInfo);
			}
			else
			{
				// A failed version check does not block startup.
				this.autoLogin();
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_start);
		this.checkVersion();
	}
}
