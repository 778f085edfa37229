/*
 * Serializable snapshot of a learner's current progress. It gives names and ids for the stage and
 * the last course, and embeds the next course to study.
 */
package com.xd.xystudy.bean;

import java.io.Serializable;

public class CurStudyStateDto implements Serializable {
	private static final long serialVersionUID = 1L;

	public String name; // 培训名称
	public String stageId;
	public String stage;
	public String lastStudyCourse; // 最后一次课程名
	public String lastStudyCId; // 课件编号
	public String studyTime; // 课程时间，格式00:00:00
	/**
	 * gainPeriod is text while finishGainPeriod is an int, so comparing them needs a conversion.
	 */
	public String gainPeriod;
	public int finishGainPeriod;
	public CoursewareDto course; // 需要学习的课程
}
