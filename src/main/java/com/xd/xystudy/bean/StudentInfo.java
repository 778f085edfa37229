/*
 * Serializable learner profile with identity, contact, login and face photo fields. Sex, mail and
 * address start with fixed default strings until overwritten.
 */
package com.xd.xystudy.bean;

import android.graphics.Bitmap;

import java.io.Serializable;

public class StudentInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	public String name;
	public String sex = "男";
	public String id;
	public String idNumber;
	public String lastLoginTime;
	public String phone;
	public String mail = "xxxxxxxx@xxx.com";
	public String registerId;
	public String ruleId;
	public String faceUrl;
	/**
	 * Holds decoded image data next to faceUrl.
	 */
	public Bitmap facePhoto;
	public String token;
	public String activate;
	public String status;
	public String address = "示例路1号";

	/**
	 * Builds one line listing every field in order. Null fields print as "null", and facePhoto
	 * prints through Bitmap's own toString rather than as pixel data.
	 */
	@Override
	public String toString() {
		return "StudentInfo{" +
				"name='" + name + '\'' +
				", id='" + id + '\'' +
				", idNumber='" + idNumber + '\'' +
				", lastLoginTime='" + lastLoginTime + '\'' +
				", phone='" + phone + '\'' +
				", registerId='" + registerId + '\'' +
				", ruleId='" + ruleId + '\'' +
				", faceUrl='" + faceUrl + '\'' +
				", facePhoto=" + facePhoto +
				", token='" + token + '\'' +
				", activate='" + activate + '\'' +
				", status='" + status + '\'' +
				", sex='" + sex + '\'' +
				", mail='" + mail + '\'' +
				", address='" + address + '\'' +
				'}';
	}
}
