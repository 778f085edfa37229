package com.xd.xystudy.base;

public class DeviceConfig {
	/**
	 * Static and unset until assigned elsewhere; the ints and density start at 0 and imei
	 * starts as null.
	 */
	public static int screenWidth, screenHeight;
	public static float density;
	public static String imei;
}
