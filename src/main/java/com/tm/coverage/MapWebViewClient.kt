package com.tm.coverage

import android.graphics.Bitmap
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Tells the coverage map screen when its map page starts and finishes loading, and when it fails.
 */
class MapWebViewClient(private val callback: Callback) : WebViewClient() {

    interface Callback {
        fun onPageStarted()

        fun onPageFinished()

        fun onLoadError()
    }

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        callback.onPageStarted()
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        super.onPageFinished(view, url)
        callback.onPageFinished()
    }

    // The WebView reports a failed page here (newer WebViews through their default
    // onReceivedError(view, request, error) for the main frame).
    @Suppress("OverridingDeprecatedMember", "DEPRECATION")
    override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
        super.onReceivedError(view, errorCode, description, failingUrl)
        callback.onLoadError()
    }
}
