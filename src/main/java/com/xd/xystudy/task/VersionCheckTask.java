/*
 * Asks the server whether an app update exists and returns an UpdateInfo describing it.
 * requestUpdate sends the common parameters with a fixed "os" value and checks the success flag.
 * It then fills an UpdateInfo and leaves it in items before the listener is notified.
 */
package com.xd.xystudy.task;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.api.TaskListener;
import com.xd.xystudy.exception.AppException;
import com.xd.xystudy.http.RequestFactory;
import com.xd.xystudy.http.ResponseData;

public class VersionCheckTask extends ApiRequest {
	
	/**
	 * must carries the reply's "must" value, or -1 when the reply has no update URL; content
	 * starts as an empty string, so it is not null by default.
	 */
	public static class UpdateInfo {
		public String version;
		public String imgUrl;
		public String content = "";
		public String url;
		public int must;
	}
	
	public VersionCheckTask(TaskListener listener) {
		super(listener);
	}
	
	private void requestUpdate() {
		try {
			JSONObject params = buildParams();
			params.put("method", "U101");
			params.put("os", "xianyang");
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
					items = errorInfo;
				} else {
					success = true;
					UpdateInfo info = new UpdateInfo();
					// The presence of "url" alone decides whether an update is described; for
					// example, a reply of {"success":1} yields must = -1 with version, imgUrl and
					// url unset.
					if (json.has("url")) {
						info.version = json.optString("version");
						info.imgUrl = json.optString("imgurl");
						info.content = json.optString("content");
						info.url = json.optString("url");
						// If "must" is missing it reads as 0, which differs from the -1 of the
						// no-update case.
						info.must = json.optInt("must");
					} else {
						info.must = -1;
					}
					items = info;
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
		requestUpdate();
	}

}
