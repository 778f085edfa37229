package com.xd.xystudy.bean;

/**
 * String form of EndTestDto's fields, so parse before doing arithmetic.
 */
public class ScoreDto {
	public String passNum; // 及格条数
	public String passStatus; // 及格状态
	public String stipulatePassNum; // 每次及格条数
}
