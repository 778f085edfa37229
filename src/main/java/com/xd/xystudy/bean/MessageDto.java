/*
 * Serializable holder for two message strings that keep their built-in text until overwritten.
 */
package com.xd.xystudy.bean;

import java.io.Serializable;

public class MessageDto implements Serializable {
	private static final long serialVersionUID = 1L;

	public String msgOne = "欢迎使用咸阳远程教育";
	public String msgTwo = "未报名在线理论学习";
}
