/*
 * Shows one image that fills its space and is cropped to cover it, loaded by Coil from a local
 * file or a remote address.
 */
package com.example.mplayer.ui.components

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import coil.compose.AsyncImage
import java.io.File

@Composable
fun ImageComponent(url: String) {
    // A leading slash marks an absolute local path, which is passed as a File; any other string
    // goes to Coil as is, such as a URL.
    val model = if (url.startsWith("/")) File(url) else url
    AsyncImage(
        model = model,
        contentDescription = "Anúncio de Imagem",
        modifier = Modifier.fillMaxSize(),
        contentScale = ContentScale.Crop
    )
}
