/*
 * Handles uncaught exceptions by logging the throwable and then shutting the app down. If a
 * BootApp instance exists, it uses that instance's exitOnCrash. Otherwise it kills its own
 * process.
 */
package com.xd.xystudy.exception;

import android.os.Process;

import com.xd.xystudy.BootApp;
import com.seldenia.logger.Logg;

public class CrashHandler implements Thread.UncaughtExceptionHandler {	

	private Thread.UncaughtExceptionHandler defaultHandler;

	public CrashHandler(){
		defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	/**
	 * 退出应用
	 */
	private void handleCrash(){
		BootApp application = BootApp.getInstance();
		if(application != null){
			Logg.e("UncaughtException", "UncaughtException-->onFC");
			application.exitOnCrash();
		}else{
			Logg.e("UncaughtException", "UncaughtException-->killProcess");
			Process.killProcess(Process.myPid());
		}
	}

	/**
	 * 处理异常信息
	 */
	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		Logg.e("UncaughtException", "", ex);
		handleCrash();
	}	

}
