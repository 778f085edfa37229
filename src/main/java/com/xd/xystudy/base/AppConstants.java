/*
 * Process-wide mutable state kept in static fields. It holds login and session strings, the
 * current student and rule objects, storage directories that are resolved lazily and a run of
 * integer ids. Nothing here is final except the ids, so any class can overwrite the shared values
 * at any time.
 */
package com.xd.xystudy.base;

import com.xd.xystudy.BootApp;
import com.xd.xystudy.bean.RuleDto;
import com.xd.xystudy.bean.StudentInfo;
import com.xd.xystudy.timer.DeviceUtil;

public class AppConstants {

	public static String userName = "";
	public static String userPassword = "";
	public static String platformName = "android";
	public static String osName = "android";
	public static String placeholderId = "00000000000";
	public static String appVersion = "1.2.12";
	public static String schoolCode = "";
	public static String userInfoKey = "UserInfo";
	public static String sessionToken = "";

	/**
	 * Both are null until some other code assigns them, so readers must check for null before use.
	 */
	public static StudentInfo student = null;
	public static RuleDto rule = null;

	/**
	 * Caches for the getters below, which fill them on first use.
	 */
	private static String appDir = null;
	private static String downloadDir = null;

	// 临时序号
	public static int seqCounter = 0;
	/**
	 * Each constant takes the next counter value in declaration order when the class initialises:
	 * SEQ_1 = 1, SEQ_29 = 29 and MSG_SYSTEM_HELP = 30. Inserting a line in the middle shifts every
	 * value after it.
	 */
	public static final int SEQ_1 = ++seqCounter;
	public static final int SEQ_2 = ++seqCounter;
	public static final int SEQ_3 = ++seqCounter;
	public static final int SEQ_4 = ++seqCounter;
	public static final int SEQ_5 = ++seqCounter;
	public static final int SEQ_6 = ++seqCounter;
	public static final int SEQ_7 = ++seqCounter;
	public static final int SEQ_8 = ++seqCounter;
	public static final int SEQ_9 = ++seqCounter;
	public static final int SEQ_10 = ++seqCounter;
	public static final int SEQ_11 = ++seqCounter;
	public static final int SEQ_12 = ++seqCounter;
	public static final int SEQ_13 = ++seqCounter;
	public static final int SEQ_14 = ++seqCounter;
	public static final int SEQ_15 = ++seqCounter;
	public static final int SEQ_16 = ++seqCounter;
	public static final int SEQ_17 = ++seqCounter;
	public static final int SEQ_18 = ++seqCounter;
	public static final int SEQ_19 = ++seqCounter;
	public static final int SEQ_20 = ++seqCounter;
	public static final int SEQ_21 = ++seqCounter;
	public static final int SEQ_22 = ++seqCounter;
	public static final int SEQ_23 = ++seqCounter;
	public static final int SEQ_24 = ++seqCounter;
	public static final int SEQ_25 = ++seqCounter;
	public static final int SEQ_26 = ++seqCounter;
	public static final int SEQ_27 = ++seqCounter;
	public static final int SEQ_28 = ++seqCounter;
	public static final int SEQ_29 = ++seqCounter;
	public static final int MSG_SYSTEM_HELP = ++seqCounter;

	/**
	 * The first call resolves the path through DeviceUtil with the application context, so BootApp
	 * must already have a context. If the result is null, the next call tries again.
	 */
	public static String getAppDir() {
		if (appDir == null) {
			appDir = DeviceUtil.getStorageDir(BootApp.getContext(), "/xd");
		}
		return appDir;
	}

	/**
	 * Works like getAppDir but with a separate cache and subdirectory, so the two paths are
	 * resolved independently.
	 */
	public static String getDownloadDir() {
		if (downloadDir == null) {
			downloadDir = DeviceUtil.getStorageDir(BootApp.getContext(), "/xd-download");
		}
		return downloadDir;
	}
}
