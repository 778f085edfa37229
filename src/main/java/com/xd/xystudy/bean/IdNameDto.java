/*
 * Serializable id, name and code record. Its courseware list starts empty rather than null.
 */
package com.xd.xystudy.bean;

import java.io.Serializable;
import java.util.ArrayList;

public class IdNameDto implements Serializable {
	private static final long serialVersionUID = 1L;
	
	public String id;
	public String name;
	public String code;
	public ArrayList<CoursewareDto> coursewareDtos = new ArrayList<>();
}
