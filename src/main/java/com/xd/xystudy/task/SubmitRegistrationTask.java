/*
 * Sends a registration form to the server and reports whether it was accepted. run casts params to
 * RegistrationParams. submit puts name, city, phone, province and the id number into the JSON from
 * buildParams under method S006 and posts it as a params= form string. An accepted reply only sets
 * success true and leaves items unchanged; a rejection, an empty response or a caught exception
 * sets success false. The finally block calls onTaskDone once per submit.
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

/** 提交报名信息 **/
public class SubmitRegistrationTask extends ApiRequest {

	public SubmitRegistrationTask(TaskListener listener) {
		super(listener);
	}

	private void submit(RegistrationParams params) {
		try {
			JSONObject json = super.buildParams();
			json.put("method", "S006");
			json.put("name", params.name);
			json.put("city", params.city);
			json.put("phone", params.phone);
			json.put("province", params.province);
			// The request key is idnumber while the field is idNumber. The extra field is never
			// read by submit, so it is not sent.
			json.put("idnumber", params.idNumber);
			ResponseData response = RequestFactory.requestServer(String.format("params=%s", json.toString()));
			if (response != null && response.getData() != null) {
				json = new JSONObject(new String(response.getData()));
				int rc = json.optInt("success");
				if (rc == 0) {
					super.success = false;
					// On rejection the server error code goes into errorNum, and the message goes
					// into both errorInfo and items.
					super.errorNum = json.optInt("errorcode");
					super.errorInfo = json.optString("message");
					super.items = super.errorInfo;
				} else {
					super.success = true;
				}
			} else {
				super.success = false;
				super.errorNum = -1;
				// "server:null" means no response at all; otherwise the text carries the response
				// code.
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
		// super.params must hold a RegistrationParams.
		submit((RegistrationParams) super.params);
	}

	public static class RegistrationParams {
		public String name;
		public String phone;
		public String idNumber;
		public String province;
		public String city;
		public String extra;
	}
}
