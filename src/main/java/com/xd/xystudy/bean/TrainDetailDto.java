/*
 * Serializable row of training detail, with stage, class, sign-in and sign-out times and class
 * hours, all stored as unparsed text.
 */
package com.xd.xystudy.bean;

import java.io.Serializable;

public class TrainDetailDto implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String belongStage;
	public String belongClass;
	public String signInTime;
	public String signOutTime;
	public String classHour;
}
