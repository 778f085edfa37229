/*
 * Downloads the raw bytes of the image tied to one rule id, passing the current session token as a
 * query parameter, and reports the result to the listener.
 */
package com.xd.xystudy.task;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpRequestBase;

import com.xd.xystudy.api.ApiRequest;
import com.xd.xystudy.api.TaskListener;
import com.xd.xystudy.base.AppConstants;
import com.xd.xystudy.exception.AppException;
import com.xd.xystudy.http.ByteDownloader;
import com.xd.xystudy.http.RequestFactory;

public class ImageTask extends ApiRequest {
	
	/**
	 * Carries the rule id that run() expects to find in params.
	 */
	public static class ImageRequest {
		public String ruleId;
	}
	
	public ImageTask(TaskListener listener) {
		super(listener);
	}
	
	private void loadImage(ImageRequest request) {
		try {
			HttpRequestBase httpget = RequestFactory.createGet("http://study.example/imageServlet" 
					+ "?ruleId=" 
					+ request.ruleId
					+ "&token="
					+ AppConstants.sessionToken);
			byte[] data = ByteDownloader.download(httpget);
			// A null or zero-length download counts as failure; errorInfo is not set on this path.
			if (data == null || data.length <= 0) {
				success = false;
				errorNum = -1;
			} else {
				success = true;
				// items holds the undecoded image bytes.
				items = data;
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
		} finally {
			listener.onTaskDone(this);
		}
	}
	
	@Override
	public void run() {
		loadImage((ImageRequest) params);
	}

}
