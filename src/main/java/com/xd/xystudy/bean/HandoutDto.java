/*
 * Serializable pair of a handout id and its url.
 */
package com.xd.xystudy.bean;

import java.io.Serializable;

public class HandoutDto implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String id;
	public String url;
}
