/*
 * Gives WebViews a nearly transparent background and loads HTML built by filling a string-resource
 * template with content.
 */
package fi.lanrovia.hbx.api.client.util;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WebViewHelper {
	public static void setWebViewBackgroundTransparent(WebView webView, Context context) {
		// Replaces any WebViewClient already set on the view.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);

				// The background is reapplied after each page finishes. API 19 and above then get
				// a hardware layer, and older levels a software layer.
				view.setBackgroundColor(Color.argb(1, 0, 0, 0)); // Nearly transparent background
				if (Build.VERSION.SDK_INT >= 19) {
					view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
				} else {
					view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
			}
		});

		// Applied immediately as well, so the view is already nearly transparent before the first
		// page finishes.
		webView.setBackgroundColor(Color.argb(1, 0, 0, 0)); // Nearly transparent background
	}

	public static void setWebViewContent(WebView webView, Context context, int htmlResId, String content) {
		// The resource is used as a String.format template, with content as its only argument. A
		// template with no format specifier ignores content.
		String html = String.format(context.getString(htmlResId), content);

		WebSettings webSettings = webView.getSettings();
		webSettings.setDefaultTextEncodingName("utf-8");
		// The HTML is loaded with a null base URL, the text/html MIME type and UTF-8 encoding.
		webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
		webView.setBackgroundColor(Color.argb(1, 0, 0, 0)); // Nearly transparent background
	}
}
