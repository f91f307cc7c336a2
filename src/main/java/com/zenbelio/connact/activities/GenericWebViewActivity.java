package com.zenbelio.connact.activities;

import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the web page whose address comes from createParameterBundle.
 */
public class GenericWebViewActivity extends BaseActivity {

	private static final String URL = "url";

	public GenericWebViewActivity() {
		super(false);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView webView = new WebView(this);
		setContentView(webView);
		webView.loadUrl(getIntent().getStringExtra(URL));
	}

	public static Bundle createParameterBundle(String url) {
		Bundle bundle = new Bundle();
		bundle.putString(URL, url);
		return bundle;
	}
}
