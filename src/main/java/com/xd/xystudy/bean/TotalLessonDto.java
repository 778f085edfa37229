/*
 * Serializable summary of total lesson hours, with state, test eligibility, test result and total
 * period behind accessors. canTest defaults to false, totalPeriod to 0 and the strings to null.
 */
package com.xd.xystudy.bean;

import java.io.Serializable;

public class TotalLessonDto implements Serializable {
	private static final long serialVersionUID = 1L;

	private String state; // 总课时状态
	private boolean canTest;
	private String testResult; //如果有试卷测验通过与否
	private int totalPeriod; // 总学时
	
	public String getState() {
		return state;
	}
	public String getTestResult() {
		return testResult;
	}
	public int getTotalPeriod() {
		return totalPeriod;
	}
	/**
	 * The boolean getter uses the "is" prefix, so bean-style mappers see a property named canTest.
	 */
	public boolean isCanTest() {
		return canTest;
	}
	public void setCanTest(boolean canTest) {
		this.canTest = canTest;
	}
	public void setState(String state) {
		this.state = state;
	}
	public void setTestResult(String testResult) {
		this.testResult = testResult;
	}
	public void setTotalPeriod(int totalPeriod) {
		this.totalPeriod = totalPeriod;
	}
	
}
