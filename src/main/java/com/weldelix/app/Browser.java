/*
 * Opens a page in a WebView with JavaScript on, loading the launching intent's "url" extra and
 * using its "title" extra as the activity title.
 */
package com.weldelix.app;

import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.actionbarsherlock.app.SherlockActivity;
import com.weldelix.R;

/**
 * Shows the "url" extra under the "title" extra.
 */
public class Browser extends SherlockActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_star);
		setTitle(getIntent().getStringExtra("title"));
		WebView web = (WebView) findViewById(R.id.web);
		web.getSettings().setJavaScriptEnabled(true);
		// A plain WebViewClient makes links followed from the page load inside this WebView
		// instead of leaving the activity.
		web.setWebViewClient(new WebViewClient());
		web.loadUrl(getIntent().getStringExtra("url"));
	}
}
