/*
 * Registers a card by sending cardcode, password and registerId as request method S007, taken from
 * the RegisterCardParams that run() casts from this.params. The outcome is reported only through
 * success, errorNum and errorInfo; items is never set here, and onTaskDone fires once from the
 * finally block.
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

public class RegisterCardTask extends ApiRequest{

	public RegisterCardTask(TaskListener listener) {
		super(listener);
	}

	@Override
	public void run() {
		RegisterCardParams params = (RegisterCardParams) this.params;
		registerCard(params);
	}
	
	/**
	 * All three fields go into the request unchanged; a field left null is dropped from the JSON,
	 * since put with a null value removes the key.
	 */
	public static class RegisterCardParams {
		public String cardCode;
		public String password;
		public String registerId;
	}

	private void registerCard(RegisterCardParams params) {
		JSONObject jsonObject;
		try {
			jsonObject = buildParams();
			jsonObject.put("method", "S007");
			jsonObject.put("cardcode", params.cardCode);
			jsonObject.put("password", params.password);
			jsonObject.put("registerId", params.registerId);
			String paramData = jsonObject.toString();// 将json对象转换成字符串
			
			String data = String.format("params=%s", paramData);
			ResponseData responseData = RequestFactory.requestServer(data);
			if(responseData == null || responseData.getData() == null) {
				success = false;
				errorNum = -1;
				errorInfo = String.format("server:%s", responseData == null ? null : responseData.getCode());
			}else {
				jsonObject = new JSONObject(new String(responseData.getData()));
				int suc = jsonObject.optInt("success");
				// Unlike the sibling tasks, a server-reported failure does not copy the message
				// into items, so callers read errorInfo instead.
				if(suc == 0) {
					success = false;
					errorNum = jsonObject.optInt("errorcode");
					errorInfo = jsonObject.optString("message");
				}else {
					success = true;
				}
			}
		} catch(ClientProtocolException e) {
			success = false;
			errorNum = -1;
			e.printStackTrace();
		} catch(IOException e) {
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
		}finally{
			listener.onTaskDone(this);
		}

	}
}
