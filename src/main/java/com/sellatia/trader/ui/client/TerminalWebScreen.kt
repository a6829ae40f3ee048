/*
 * Shows a web page in an Android WebView that fills the space under a back row, with a button that
 * hands the same address to an external opener. JavaScript and DOM storage are turned on for the
 * page, and the default WebViewClient keeps link navigation inside the view instead of handing it
 * off.
 */
package com.sellatia.trader.ui.client

import android.annotation.SuppressLint
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView

/** The KAVIX web terminal (the free cloud demo) inside the app, with a way out to the browser. */
@SuppressLint("SetJavaScriptEnabled")
@Composable
fun TerminalWebScreen(onBack: () -> Unit, url: String = "https://terminal.trader-web.example") {
    // System back leaves the screen at once; pages visited inside the web view are not walked back
    // first.
    BackHandler(onBack = onBack)
    val context = LocalContext.current
    Column(webGround(Modifier.fillMaxSize()).statusBarsPadding()) {
        WebBackRow("KAVIX Terminal", onBack)
        WebButton("Open in browser", false, { openInChrome(context, url) }, Modifier.padding(horizontal = 16.dp))
        // The factory runs only when the view is created, so the page is loaded once. With no
        // update block, a later change to url does not reload it.
        AndroidView(
            factory = { WebView(it).apply { settings.javaScriptEnabled = true; settings.domStorageEnabled = true; webViewClient = WebViewClient(); loadUrl(url) } },
            modifier = Modifier.fillMaxWidth().weight(1f).padding(top = 8.dp),
        )
    }
}
