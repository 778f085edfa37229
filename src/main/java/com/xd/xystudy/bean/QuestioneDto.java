/*
 * Serializable exam question. It carries its type, text, image, options, answer key and analysis,
 * plus per-session answering state.
 */
package com.xd.xystudy.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class QuestioneDto implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String id;
	/**
	 * Takes one of the Type codes declared below.
	 */
	public int type; //1-单选 2-多选 3-判定
	public String question;
	public String imgurl;
	
	public ArrayList<OptionDto> options = new ArrayList<>();
	public String answers;
	public String analyse;
	/**
	 * Answering state starts as unanswered, correct and hidden, before any answer is checked.
	 */
	public boolean answered = false;
	public boolean answerRight = true;
	public boolean showRight = false;
	public String businesstype;
	public String chapter;
	public int position;
	
	//真题答题用到
	public String rawOptions;
	public String localType;
	public String wrongTag;
	
	public static class Type {
		public static final int TYPE_SINGLE = 1;
		public static final int TYPE_MULTI = 2;
		public static final int TYPE_JUDGE = 3;
	}
}
