/*
 * Fills the activity with a WebView that loads the URL RequestFactory.serverUrl returns for the
 * site home.
 */
package com.xd.xystudy.activity;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.xd.xystudy.http.RequestFactory;

/**
 * 浏览器:在应用内打开学习网站首页
 */
public class BrowserActivity extends Activity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		// A plain WebViewClient keeps followed links inside this view.
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView);
		webView.loadUrl(RequestFactory.serverUrl("http://study.example/"));
	}
}
