/*
 * Sends an ID number and a photo with method S008 and reports the outcome through the listener,
 * which is called from a finally block after each attempt. Only the reply's success flag is
 * checked. A refusal copies errorcode and message, and local failures set errorNum to -1.
 */
package com.xd.xystudy.task;

import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.api.TaskListener;
import com.xd.xystudy.exception.AppException;
import com.xd.xystudy.http.RequestFactory;
import com.xd.xystudy.http.ResponseData;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Uploads an ID photo for an ID number. Only success, errorNum and errorInfo are set; items stays
 * untouched.
 */
public class PhotoUploadTask extends ApiRequest {

	public PhotoUploadTask(TaskListener l) {
		super(l);
	}

	@Override
	public void run() {
		// params must be a PhotoRequest, because another type throws here before the upload
		// starts, and then the listener is not notified.
		PhotoRequest request = (PhotoRequest)this.params;
		this.uploadPhoto(request);
	}
	
	public static class PhotoRequest {
		public String idNumber;
		public String photo;
	}
	
	private void uploadPhoto(PhotoRequest request) {
		try {
			JSONObject params = buildParams();
			params.put("method", "S008"); // 身份证照片上传
			params.put("idnumber", request.idNumber);
			params.put("photo", request.photo);
			String paramString = String.format("params=%s", params.toString());
			ResponseData data = RequestFactory.requestServer(paramString);
			if(data != null && data.getData() != null) {
				JSONObject json = new JSONObject(new String(data.getData()));
				// A missing success key reads as 0 and counts as a refusal; any other value counts
				// as success.
				int success = json.optInt("success");
				// 0: 失败 ; 1: 成功
				if(success == 0) {
					this.success = false;
					this.errorNum = json.optInt("errorcode");
					this.errorInfo = json.optString("message");
				} else {
					this.success = true;
				}
			} else {
				this.success = false;
				this.errorNum = -1;
				// errorInfo is "server:null" when there is no response, or "server:" plus the
				// response code when the body is missing.
				this.errorInfo = String.format("server:%s", data == null ? null : data.getCode());
			}
		} catch (ClientProtocolException e) {
			this.success = false;
			this.errorNum = -1;
			e.printStackTrace();
		} catch (IOException e) {
			this.success = false;
			this.errorNum = -1;
			e.printStackTrace();
		} catch (AppException e) {
			this.success = false;
			this.errorNum = -1;
			e.printStackTrace();
		} catch (JSONException e) {
			this.success = false;
			this.errorNum = -1;
			e.printStackTrace();
		} finally {
			this.listener.onTaskDone(this);
		}
	}

}
