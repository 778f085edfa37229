package com.xd.xystudy.bean;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Every switch is a string code such as "0" or "1", as the field comments list, so compare it as a
 * string or parse it first.
 */
public class RuleDto implements Serializable {
	private static final long serialVersionUID = 1L;

	public String minThreshold; // 仅指对应时长所需身份验证次数参数
	public String timeoutStyle; // 身份验证 0：允许超时学习 1：暂停视频学习
	public String verifyNotPassStyle; // 培训未结束之前 未通过验证的处理方式0：继续正常学习 1：暂停视频学习
	public String everydayMaxHours; // 日最大课时 0 无限制 否则最大课时
	public String stageStyle; // 考试处理方式 0：不限制考试率 1：限制考试率
	public String totalHoursStyle; // 总课时计算方式 0：扫描课件总时长 1：统计登记课件总学时
	public String graduateTestInterval; // 每间隔 条课件进行考试/测试
	public String autoVerify; // 自动身份验证
	public String autoVerifyStyle; // 自动身份验证 0 不需要， 1 需要
	public String autoVerifyInterval; // 身份验证间隔选 0 动态选择 1 固定值（固定值：没间隔30分钟，弹出一次身份验证）
	public String verifyValidTime; // 合格结果持续时间
	public String verifyTimes; // 身份验证时都通过标志(合格结果持续时间判定方式) 0合格 1验证次数
	public String validationFailed;
	public String ratio; // 0%代表需要像所有学习课件那样全部学完，才能参加考试 
	public String courseStyle; // 顺序学习课程0 否 1 是
	public String homeworkStatus; // 作业状态
	public int studytype; // 1正式培训 2补学补课
	public int learnStatgeId; // 补学补课用到
	
	/**
	 * Starts empty. lesson, curStudyStateDto and course stay null unless assigned.
	 */
	public ArrayList<IdNameDto> stages = new ArrayList<>();
	public String counting; // 随机题数
	
	public TotalLessonDto lesson; // 总课时相关信息
	public String mouseKeyboard; // 鼠标键盘不运动时间校验  0-否 1-是
	public String mouseKeyboardTime; // 鼠标键盘不运动时间  0-无限制，+整数
	
	public CurStudyStateDto curStudyStateDto; // 当前学习情况
	public CoursewareDto course; // 补学补课需要学习的课程
}
