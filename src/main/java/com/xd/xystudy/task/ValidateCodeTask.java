/*
 * Checks a verification code result against the server with a plain GET carrying result and the
 * session token as query values, and reports the outcome through success, errorNum, errorInfo and
 * items before notifying the listener in finally.
 */
package com.xd.xystudy.task;

import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.api.TaskListener;
import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.exception.AppException;
import com.xd.xystudy.http.ByteDownloader;
import com.xd.xystudy.http.RequestFactory;
import com.xd.xystudy.http.ResponseData;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

public class ValidateCodeTask extends ApiRequest{

	public ValidateCodeTask(TaskListener listener) {
		super(listener);
	}

	@Override
	public void run() {
		ValidateParams params = (ValidateParams) this.params;
		validateCode(params);
	}
	
	public static class ValidateParams {
		public String result;
	}

	private void validateCode(ValidateParams params) {
		try {
			// Both values are joined into the query as they are; a null sessionToken becomes the
			// literal text null in the URL.
			String url = "http://study.example/learning_json/inpectvalidateCode.action?result=" + params.result 
					+ "&token=" + AppConstants.sessionToken;
			ResponseData responseData = ByteDownloader.download(RequestFactory.createGet(url));
			if(responseData == null || responseData.getData() == null) {
				success = false;
				errorNum = -1;
				errorInfo = String.format("server:%s", responseData == null ? null : responseData.getCode());
			}else {
				JSONObject jsonObject = new JSONObject(new String(responseData.getData()));
				String msg = jsonObject.optString("msg");
				// Success depends on msg equalling success, not on a numeric flag; then code goes
				// into errorNum and msg into both errorInfo and items.
				if("success".equals(msg)) {
					success = true;
					errorNum = jsonObject.optInt("code");
					errorInfo = jsonObject.optString("msg");
					this.items = errorInfo;
				}else {
					success = false;
					errorInfo = jsonObject.optString("msg");
				}
			}
		} catch(ClientProtocolException e) {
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
			// A body that is not JSON only prints the trace; success and errorNum keep their
			// earlier values.
			e.printStackTrace();
		}finally{
			listener.onTaskDone(this);
		}
	}
}
