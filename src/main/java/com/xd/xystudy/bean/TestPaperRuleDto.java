package com.xd.xystudy.bean;

import java.io.Serializable;

/**
 * Serializable test paper rule that gives a question count and a per-question score for each
 * question type, plus a pass score. Counts and scores start at 0 and totalTime at 10.
 */
public class TestPaperRuleDto implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public int totalTime = 10;
	public int singleAmount;
	public int multiAmount;
	public int judgeAmount;
	public int singleScore;
	public int multiScore;
	public int judgeScore;
	public int passScore;
}
