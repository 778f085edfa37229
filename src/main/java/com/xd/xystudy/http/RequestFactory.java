/*
 * Builds Apache HttpClient GET and POST requests whose scheme, host and port can be redirected by
 * a system property. It sends the app's server request through ByteDownloader.
 */
package com.xd.xystudy.http;

import android.annotation.SuppressLint;

import com.xd.xystudy.timer.Logger;

import java.io.IOException;

import com.xd.xystudy.exception.AppException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

/**
 * 请求响应对象*/
@SuppressLint("DefaultLocale")
public class RequestFactory {

	/**
	 * 创建get请求
	 */
	public static HttpGet createGet(String url) {
		return new HttpGet(serverUrl(url));
	}
	
	/**
	 * 创建post请求
	 */
	public static HttpPost createPost(String url) {
		return new HttpPost(serverUrl(url));
	}

	/**
	 * 服务地址:系统属性 xystudy.server 设置时替换协议、主机和端口
	 */
	public static String serverUrl(String url) {
		String server = System.getProperty("xystudy.server");
		if (server == null || server.length() == 0) {
			return url;
		}
		// The property is used as a regex replacement string, so "$" or "\" in it are treated
		// specially.
		return url.replaceFirst("^[a-zA-Z]+://[^/]+", server);
	}
	
	/**
	 * 请求服务器
	 * @param data 请求参数
	 * @return 服务器返回信息
	 */
	public static ResponseData requestServer(String data) throws ClientProtocolException, IOException, AppException {
		HttpPost post = createPost("http://server.example/appServer.action");
		// A null data argument throws NullPointerException here, before any request is sent.
		Logger.debug("HttpDataService", data.toString());
		return ByteDownloader.execute(post,data);
	}
}
