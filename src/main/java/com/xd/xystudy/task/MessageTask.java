/*
 * Requests two message strings from the server, sending only the common parameters, and hands them
 * back as a MessageDto. run() calls requestMessages, which records the outcome in the inherited
 * fields and then notifies the listener.
 */
package com.xd.xystudy.task;

import com.xd.xystudy.bean.MessageDto;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.api.TaskListener;
import com.xd.xystudy.exception.AppException;
import com.xd.xystudy.http.RequestFactory;
import com.xd.xystudy.http.ResponseData;

public class MessageTask extends ApiRequest {
	
	public MessageTask(TaskListener listener) {
		super(listener);
	}
	
	private void requestMessages() {
		try {
			JSONObject params = buildParams();
			params.put("method", "A004");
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
					errorInfo = json.optString("message");
					// On a reported failure the message is stored both in errorInfo and in items,
					// so a listener reading either one gets the text.
					items = errorInfo;
				} else {
					success = true;
					MessageDto msg = new MessageDto();
					// Absent keys yield empty strings, so a successful reply always carries a
					// non-null msgOne and msgTwo.
					msg.msgOne = json.optString("msgOne");
					msg.msgTwo = json.optString("msgTwo");
					items = msg;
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
			// The finally block makes the callback happen even when an exception propagates.
			listener.onTaskDone(this);
		}
	}

	@Override
	public void run() {
		requestMessages();
	}

}
