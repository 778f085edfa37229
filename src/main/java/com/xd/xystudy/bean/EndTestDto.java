/*
 * Pass count, pass status and required pass count behind getters and setters. The class is not
 * Serializable, the ints default to 0 and the status is null until set.
 */
package com.xd.xystudy.bean;

public class EndTestDto {
	private int passNum;
	private String passStatus;
	private int stipulatePassNum;
	public int getPassNum() {
		return passNum;
	}
	public String getPassStatus() {
		return passStatus;
	}
	public int getStipulatePassNum() {
		return stipulatePassNum;
	}
	public void setPassNum(int passNum) {
		this.passNum = passNum;
	}
	public void setPassStatus(String passStatus) {
		this.passStatus = passStatus;
	}
	public void setStipulatePassNum(int stipulatePassNum) {
		this.stipulatePassNum = stipulatePassNum;
	}
}
