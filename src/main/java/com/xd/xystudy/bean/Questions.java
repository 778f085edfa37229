/*
 * Serializable page of questions with paging totals and the optional paper rule. totalPage starts
 * at 1, total at 0 and the list empty.
 */
package com.xd.xystudy.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class Questions implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public int totalPage = 1;
	public int total = 0;
	public ArrayList<QuestioneDto> questions = new ArrayList<>();
	/**
	 * Null until assigned.
	 */
	public TestPaperRuleDto testPaperRule;
}
