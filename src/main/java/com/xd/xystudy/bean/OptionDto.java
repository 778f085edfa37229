/*
 * Serializable answer option with its letter and text, plus selected and correct flags that both
 * start false.
 */
package com.xd.xystudy.bean;

import java.io.Serializable;

public class OptionDto implements Serializable {
	private static final long serialVersionUID = 1L;

	public String choice;
	public String content;
	
	public boolean iSelected;
	public boolean isRight;
}
