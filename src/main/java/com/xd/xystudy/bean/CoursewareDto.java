/*
 * Serializable description of one courseware item. It holds its type, its timing and test state,
 * its links and a list of handouts.
 */
package com.xd.xystudy.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * 课件信息
 *
 */
public class CoursewareDto implements Serializable {
	private static final long serialVersionUID = 1L;

	public String id;
	public String period;
	public String testResult; // 如果有考试，考试结果是什么:“合格、不合格”，无此字段就是无需考试。
	public String state; // 如果无需考试：“未学习，已学习”
	/**
	 * Takes one of the CourseType codes below.
	 */
	public int resType; // 1-视频 2-答题 3-网页
	public String name;
	public String netUrl;
	public String totalTime;
	public String learnedTime;
	public String canTest;
	public String feeStats; // 该课程是否还需要再次收费(0不收费，1收费)，补课补学的时候使用
	/**
	 * Stored as text, starting at "0", and counted up by the client.
	 */
	public String gainPeriod = "0"; // 客户端计算,累计获得的学时
	public String picUrl;

	/**
	 * Null until assigned; there is no default list.
	 */
	public ArrayList<HandoutDto> handouts;

	/**
	 * Integer codes for resType: 1 video, 2 online practice, 3 web page.
	 */
	public static class CourseType {
		public static final int VIDEO = 1;
		public static final int ONLINE_PRACTICE = 2;
		public static final int WEB_PAGE = 3;
	}

}
