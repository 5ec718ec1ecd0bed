package com.tm;

import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import java.io.InputStream;
import java.net.URL;

/**
 * For tests: Robolectric's WebView loads nothing. This one fetches the page from the server and
 * tells the page's client that it started and finished, as a WebView does.
 */
@Implements(WebView.class)
public class LoadingWebView extends ShadowWebView {

	@RealObject
	private WebView view;

	@Implementation
	@Override
	protected void loadUrl(final String url) {
		super.loadUrl(url);
		final WebViewClient client = getWebViewClient();
		if (client == null)
			return;
		client.onPageStarted(view, url, null);
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				try (InputStream in = new URL(url).openStream()) {
					while (in.read(new byte[4096]) > 0) {
						// the whole page
					}
				} catch (Exception e) {
					main.post(() -> client.onReceivedError(view, -2, e.toString(), url));
					return;
				}
				main.post(() -> client.onPageFinished(view, url));
			}
		}).start();
	}
}
