/*
 * Runs one HTTP request with a fresh client and 20-second connect and read timeouts, and packs the
 * outcome into ResponseData instead of throwing. The POST variant first attaches a UTF-8 form
 * body; the GET and byte-array variants send the request as given.
 */
package com.xd.xystudy.http;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

import com.xd.xystudy.exception.AppException;

/**
 * 网络请求:不返回null,请求失败时ResponseData没有数据,code说明原因(HTTP状态码或异常信息)
 */
public class ByteDownloader {

	private static final int TIMEOUT = 20 * 1000;

	/**
	 * 提交请求参数
	 */
	public static ResponseData execute(HttpPost post, String data) throws ClientProtocolException, IOException, AppException {
		StringEntity entity = new StringEntity(data, "UTF-8");
		entity.setContentType("application/x-www-form-urlencoded; charset=UTF-8");
		post.setEntity(entity);
		return request(post);
	}

	public static ResponseData download(HttpGet get) throws ClientProtocolException, IOException, AppException {
		return request(get);
	}

	/**
	 * 下载数据,失败时返回空数组
	 */
	public static byte[] download(HttpRequestBase request) throws ClientProtocolException, IOException, AppException {
		byte[] data = request(request).getData();
		// A failed status, missing body or I/O error all give an empty array, so callers cannot
		// tell these from an empty 200 response.
		return data == null ? new byte[0] : data;
	}

	/**
	 * status and code both get the HTTP status string, e.g. "404"; on an IOException only code and
	 * message are set, code being the exception's simple class name such as
	 * SocketTimeoutException.
	 */
	private static ResponseData request(HttpRequestBase request) {
		ResponseData responseData = new ResponseData();
		HttpParams params = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(params, TIMEOUT);
		HttpConnectionParams.setSoTimeout(params, TIMEOUT);
		HttpClient client = new DefaultHttpClient(params);
		try {
			HttpResponse response = client.execute(request);
			int status = response.getStatusLine().getStatusCode();
			responseData.setStatus(String.valueOf(status));
			responseData.setCode(String.valueOf(status));
			// The body is read whatever the status but kept only for 200, so a 404 page leaves
			// data null.
			byte[] body = response.getEntity() == null ? null : EntityUtils.toByteArray(response.getEntity());
			if (status == HttpStatus.SC_OK) {
				responseData.setData(body);
			}
		} catch (IOException e) {
			responseData.setCode(e.getClass().getSimpleName());
			responseData.setMessage(String.valueOf(e.getMessage()));
		} finally {
			client.getConnectionManager().shutdown();
		}
		return responseData;
	}
}
