/*
 * Serializable record holding start time, end time, exam name and total time as plain text.
 */
package com.xd.xystudy.bean;

import java.io.Serializable;

public class TrainRecordDetailDto implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String starttime;
	public String endtime;
	public String examname;
	public String totaltime;
}
