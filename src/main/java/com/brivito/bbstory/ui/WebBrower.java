package com.brivito.bbstory.ui;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the page of extra "url", titled by extra "Title", zoomable when extra "InZoom" is set.
 */
public class WebBrower extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		setTitle(getIntent().getStringExtra("Title"));
		webView.getSettings().setBuiltInZoomControls(getIntent().getBooleanExtra("InZoom", false));
		webView.loadUrl(getIntent().getStringExtra("url"));
	}
}
