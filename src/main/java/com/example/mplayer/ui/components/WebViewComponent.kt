package com.example.mplayer.ui.components

import android.annotation.SuppressLint
import android.webkit.WebView
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@SuppressLint("SetJavaScriptEnabled")
@Composable
fun WebViewComponent(path: String) {
    // Caminhos locais absolutos viram URIs file://
    val url = if (path.startsWith("/")) "file://$path" else path
    AndroidView(
        factory = { context ->
            WebView(context).apply {
                settings.javaScriptEnabled = true
                settings.allowFileAccess = true
                setBackgroundColor(android.graphics.Color.BLACK)
            }
        },
        update = { webView -> webView.loadUrl(url) },
        modifier = Modifier.fillMaxSize()
    )
}
