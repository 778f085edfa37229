/*
 * Holds one server response: raw bytes, a code that starts at "-1", a URL, a message, a status and
 * a retry count.
 */
package com.xd.xystudy.http;

public class ResponseData {
	private byte[] data = null;
	private String code = "-1";
	private String url = null;
	private String message = "";
	private int status = 0;
	private int retryCount = 0;
	
	public void setMessage(String message){
		this.message = message;
	}

	public void setData(byte[] data) {
		this.data = data;
	}
	public byte[] getData() {
		if(data != null)
			return data;
		else
			return null;
	}
	public String getCode() {
		return code;
	}
	public void setCode(String code) {
		this.code = code;
	}
	/**
	 * A null or non-numeric value is ignored, keeping the previous status, which starts at 0.
	 */
	public void setStatus(String responseStatus) {
		try{
			this.status = Integer.parseInt(responseStatus);
		}catch(Exception ex){}
	}
	/**
	 * Parsing failures are ignored the same way as in setStatus.
	 */
	public void setRetryCount(String retryCount) {
		try{
			this.retryCount = Integer.parseInt(retryCount);
		}catch(Exception ex){}
	}
}
