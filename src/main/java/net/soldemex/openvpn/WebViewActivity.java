/*
 * Shows a full-screen web view with JavaScript on and loads the "url" extra. The plain
 * WebViewClient keeps link navigation inside this view.
 */
package net.soldemex.openvpn;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		WebView web_view = new WebView(this);
		web_view.getSettings().setJavaScriptEnabled(true);
		web_view.setWebViewClient(new WebViewClient());
		setContentView(web_view);
		web_view.loadUrl(getIntent().getStringExtra("url"));
	}
}
