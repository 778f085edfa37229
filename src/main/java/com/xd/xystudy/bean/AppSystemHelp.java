/*
 * Serializable holder that pairs one question string with its answer string.
 */
package com.xd.xystudy.bean;

import java.io.Serializable;

public class AppSystemHelp implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String question;
	public String answer;
}
