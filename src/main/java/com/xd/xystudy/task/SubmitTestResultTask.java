/*
 * Submits a finished test's result and reads back the pass summary. run casts params to
 * TestResultParams. submit puts result, ruleId, registryId, score, itemId and, depending on its
 * value, type into the JSON from buildParams under method T106, then posts it as a params= form
 * string. An accepted reply is turned into an EndTestDto by parseTestResult and stored in items;
 * rejections, empty responses and caught exceptions set success false. The finally block calls
 * onTaskDone once per submit.
 */
package com.xd.xystudy.task;

import com.xd.xystudy.bean.EndTestDto;
import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.api.TaskListener;
import com.xd.xystudy.exception.AppException;
import com.xd.xystudy.http.RequestFactory;
import com.xd.xystudy.http.ResponseData;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/** 提交考试结果 **/
public class SubmitTestResultTask extends ApiRequest {
	
	public SubmitTestResultTask(TaskListener listener) {
		super(listener);
	}

	/**
	 * Reads the pass counts and status from the top level of the reply object. Missing counts
	 * become 0 and a missing status becomes an empty string.
	 */
	private EndTestDto parseTestResult(JSONObject json){
		EndTestDto endTestDto = new EndTestDto();
		
		endTestDto.setPassNum(json.optInt("passNum"));
		endTestDto.setStipulatePassNum(json.optInt("stipulatePassNum"));
		endTestDto.setPassStatus(json.optString("passStatus"));
		
		return endTestDto;
	}
	
	private void submit(TestResultParams params) {
		try {
			JSONObject json = super.buildParams();
			json.put("method", "T106");
			json.put("result", params.result);
			json.put("ruleId", params.ruleId);
			json.put("registryId", params.registryId);
			json.put("score", params.score);
			// A type of "0" is left out of the request, while any other value is sent. type must
			// not be null: equals would throw NullPointerException, which none of the catches
			// handle, though finally still notifies the listener before the exception propagates.
			if(!params.type.equals("0")){
				json.put("type", params.type);
			}
			json.put("itemId", params.itemId);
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
					super.items = parseTestResult(json);
				}
			} else {
				super.success = false;
				super.errorNum = -1;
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
		// super.params must already hold a TestResultParams when the task runs.
		submit((TestResultParams) super.params);
	}

	public static class TestResultParams {
		public String result;
		public String ruleId;
		public String registryId;
		public String score;
		public String type;
		public String itemId;
	}
}
