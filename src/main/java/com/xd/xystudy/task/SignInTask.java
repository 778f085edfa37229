/*
 * Submits one sign-in action and reports the server's answer. run casts params to SignInParams.
 * submit copies every field into the JSON from buildParams under method L103 and sends it as a
 * params= form string. What a successful reply leaves in items depends on params.type, so the
 * listener must know which type it sent in order to read items. Rejections, empty responses and
 * caught exceptions set success false, and the finally block calls onTaskDone once per submit.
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
 * 打卡
 **/
public class SignInTask extends ApiRequest {
	public SignInTask(TaskListener listener) {
		super(listener);
	}

	private void submit(SignInParams params) {
		try {
			JSONObject json = super.buildParams();

			json.put("method", "L103");
			json.put("registerId", params.registerId);
			json.put("courseId", params.courseId);
			json.put("learnstageId", params.learnstageId);
			json.put("signinId", params.signinId);
			json.put("ruleId", params.ruleId);
			json.put("loginIp", params.loginIp);
			json.put("valid", params.valid);
			// type and code are ints and go out as strings, so the default type 1 and code 0 are
			// sent as "1" and "0".
			json.put("type", params.type + "");
			json.put("code", params.code + "");
			json.put("photo", params.photo);
			json.put("result", params.result);

			ResponseData response = RequestFactory.requestServer(String.format("params=%s", json.toString()));
			if (response != null && response.getData() != null) {
				json = new JSONObject(new String(response.getData()));
				int rc = json.optInt("success");
				if (rc == 0) {
					super.success = false;
					super.errorNum = json.optInt("errorcode");
					super.errorInfo = json.optString("message");
					super.items = super.errorInfo;
				} else {
					// For a type outside 1 to 4, success is set but items keeps whatever value it
					// had before.
					super.success = true;

					// For type 1, a reply with remainTime yields a SignInResult and puts the
					// message in errorInfo. Without remainTime, items is just the signinId string.
					// Types 2 to 4 get gainHours as a string, or "0" when it is absent.
					if (params.type == 1) {
						if (json.has("remainTime")) {
							SignInResult signInResult = new SignInResult();
							signInResult.signinId = json.optString("signinId");
							signInResult.remainTime = json.optLong("remainTime");
							super.errorInfo = json.optString("message");
							super.items = signInResult;
						} else {
							super.items = json.optString("signinId");
						}

					} else if (params.type == 2 || params.type == 3 || params.type == 4)
						super.items = json.optString("gainHours", "0");
				}
			} else {
				super.success = false;
				super.errorNum = -1;
				// errorInfo reads "server:null" when no response came back, or carries the
				// response code when the body is empty.
				super.errorInfo = String.format("server:%s", response == null ? null : response.getCode());
			}
		} catch (ClientProtocolException e) {
			super.success = false;
			super.errorNum = -1;
			e.printStackTrace();
		} catch (IOException e) {
			super.success = false;
			super.errorNum = -1;
			e.printStackTrace();
		} catch (AppException e) {
			super.success = false;
			super.errorNum = -1;
			e.printStackTrace();
		} catch (JSONException e) {
			super.success = false;
			super.errorNum = -1;
			e.printStackTrace();
		} finally {
			super.listener.onTaskDone(this);
		}
	}

	@Override
	public void run() {
		// super.params must hold a SignInParams.
		submit((SignInParams) super.params);
	}

	public static class SignInParams {
		public String registerId;
		public String courseId;
		public String learnstageId;
		public String signinId;
		public String ruleId;
		public String loginIp;
		public String valid;
		/**
		 * type defaults to 1, so a caller that leaves it unset gets the remainTime or signinId
		 * handling on success.
		 */
		public int type = 1;
		public int code;
		public String photo;
		public String result;
	}

	/**
	 * Holds a type-1 reply that includes remainTime; remainTime is read with optLong, so it is 0
	 * when the value can't be read as a number.
	 */
	public static class SignInResult {
		public String signinId;
		public long remainTime;
	}
}
