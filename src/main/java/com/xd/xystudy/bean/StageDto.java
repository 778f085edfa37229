/*
 * Serializable learning stage holding its ordered course list and its test, state and availability
 * flags. Every status value is kept as text.
 */
package com.xd.xystudy.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class StageDto implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String id;
	public String name;
	public String learningOrder; //课程学习顺序：1 正序学习  2倒序学习 3任意学习
	/**
	 * Starts empty, so iteration is safe before any data is filled in.
	 */
	public ArrayList<CoursewareDto> courses = new ArrayList<>();
	
    public String testResult; //如果有试卷测验通过与否
    public String state; //如果无需考试：“未学习，已学习”
    public String period; //本阶段学时
    
    public String businessStageId; //动态课程需要，在线理论需要
    public String canTest; //是否可考试
    public String msg; //不能考试提示
    public String available;
    public String stageTestTempId;

}
