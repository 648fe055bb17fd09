/*
 * Shows a web page full screen: the activity hides the system bars, enables JavaScript and DOM
 * storage, and loads the URL from the "url" intent extra.
 */
package com.draririo.vpn

import android.os.Bundle
import android.view.View
import android.view.WindowManager
import android.webkit.WebViewClient
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity

class WebViewActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_web_view)
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN
        )
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
        val myWebView = findViewById<WebView>(R.id.webView)
        val webSettings = myWebView.settings
        webSettings.javaScriptEnabled = true
        webSettings.domStorageEnabled = true
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // another app.
        myWebView.webViewClient = WebViewClient()
        // Without that extra, the view stays empty.
        intent.getStringExtra("url")?.let { myWebView.loadUrl(it) }
    }
}
