package com.lanvirio;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.lanvirio.adview.Utils;

/**
 * A full screen dialog with a WebView that opens a clicked ad's URL inside the app.
 */
public class InternalBrowser extends Dialog {

	private final WebView webView;

	public InternalBrowser(Context context, String url) {
		super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		webView = new WebView(context);
		webView.getSettings().setJavaScriptEnabled(true);
		// links inside the page stay in this browser
		webView.setWebViewClient(new WebViewClient());
		setContentView(webView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		webView.loadUrl(url);
	}

	public WebView getWebView() {
		return webView;
	}

	public static StateListDrawable GetSelector(Context context, String normal, String pressed, String focused) {
		return Utils.GetSelector(context, normal, pressed, focused);
	}
}
