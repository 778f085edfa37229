/*
 * Logs a student in with an ID number and password and turns the reply into a StudentInfo. run()
 * casts params to LoginRequest, and login sends the request and checks the success flag.
 * parseStudent builds the student and saves an embedded face photo to external storage through
 * saveBitmap. Results land in the inherited success, errorNum, errorInfo and items fields before
 * onTaskDone is called.
 */
package com.xd.xystudy.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Base64;

import cn.cloudwalk.libproject.util.StringUtil;

import com.xd.xystudy.bean.StudentInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.api.TaskListener;
import com.xd.xystudy.exception.AppException;
import com.xd.xystudy.http.RequestFactory;
import com.xd.xystudy.http.ResponseData;

public class LoginTask extends ApiRequest {
	
	public static class LoginRequest {
		public String idNumber;
		public String password;
	}
	
	public LoginTask(TaskListener listener) {
		super(listener);
	}
	
	/**
	 * The face photo is kept as a URL when the value contains "http"; otherwise it is treated as
	 * Base64 image data, decoded to a Bitmap and written to face.jpg under the xd folder of
	 * external storage.
	 */
	private StudentInfo parseStudent(JSONObject studentJson) {
		StudentInfo student = new StudentInfo();
		try {
			if (!StringUtil.isEmpty(studentJson.optString("facePhoto"))) {
				if (studentJson.optString("facePhoto").contains("http")) {
					student.faceUrl = studentJson.optString("facePhoto");
				} else {
					byte[] data = Base64.decode(studentJson.optString("facePhoto"), Base64.DEFAULT);
					String facePath = String.format("%s%s%s", Environment.getExternalStorageDirectory(), "/xd/", "face.jpg");
					// decodeByteArray returns null for bytes that are not an image, and then
					// faceUrl stays unset.
					Bitmap face = BitmapFactory.decodeByteArray(data, 0, data.length);
					if (face != null) {
						student.faceUrl = saveBitmap(face, facePath);
					}
				}
			}
		} catch (Exception e) {
		}
		// Any failure while handling the photo is swallowed above, so the remaining fields are
		// still read; missing keys become empty strings.
		student.id = studentJson.optString("id");
		student.idNumber = studentJson.optString("idnumber");
		student.lastLoginTime = studentJson.optString("lastLoginTime");
		student.name = studentJson.optString("name");
		student.phone = studentJson.optString("phone");
		student.registerId = studentJson.optString("registerId");
		student.ruleId = studentJson.optString("ruleId");
		student.token = studentJson.optString("token");
		student.activate = studentJson.optString("activate");
		student.status = studentJson.optString("status");
		return student;
	}
	
	/**
	 * Writes the bitmap as a JPEG at quality 100, creating missing parent folders and overwriting
	 * any existing file, and returns the absolute path, or null if an IOException occurs.
	 */
	public static String saveBitmap(Bitmap bitmap, String facePath) {
		File file = null;
		try {
			 // 如果sd卡不存在或无法使用，则无法保存
			 file = new File(facePath);
			 if (!file.exists()) {
				 file.getParentFile().mkdirs();
				 file.createNewFile();
			 }
			 FileOutputStream fOut = new FileOutputStream(file);
			 try {
				 bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
				 fOut.flush();
			 } finally {
				 // Closing in finally releases the file handle even when compress or flush fails.
				 fOut.close();
			 }
		} catch (IOException e) {
		  	e.printStackTrace();
		   	return null;
		}
		return file.getAbsolutePath();
	}
	
	private void login(LoginRequest request) {
		try {
			JSONObject params = buildParams();
			params.put("method", "S001");
			params.put("idnumber", request.idNumber);
			params.put("password", request.password);
			String args = String.format("params=%s", params.toString());
			final ResponseData result = RequestFactory.requestServer(args);
			if (result == null || result.getData() == null) {
				success = false;
				errorNum = -1;
				errorInfo = String.format("server:%s", result == null ? null : result.getCode());
			} else {
				JSONObject json = new JSONObject(new String(result.getData()));
				/* judge request success or fail */
				if (json.optInt("success") == 0) {
					success = false;
					errorNum = json.optInt("errorcode");
					// Here the server message goes to errorInfo, and items is left untouched.
					errorInfo = json.optString("message");
				} else {
					success = true;
					// A reply without the student info gives no student.
					items = json.has("studentinfo") ? parseStudent(json.optJSONObject("studentinfo")) : null;
				}
			}
		} catch (ClientProtocolException e) {
			success = false;
			errorNum = -1;
			e.printStackTrace();
		} catch (IOException e) {
			success = false;
			errorNum = -1;
			e.printStackTrace();
		} catch (AppException e) {
			success = false;
			errorNum = -1;
			e.printStackTrace();
		} catch (JSONException e) {
			success = false;
			errorNum = -1;
			e.printStackTrace();
		} finally {
			listener.onTaskDone(this);
		}
	}

	@Override
	public void run() {
		login((LoginRequest) params);
	}
}
