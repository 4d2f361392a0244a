/*
 * Embeds a Media3 PlayerView that shows the ExoPlayer held by PlayerController, with no on-screen
 * controls and zoomed to fill the area. The view is attached to the player only while this
 * composable is in the composition.
 */
package com.example.mplayer.ui.components

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.example.mplayer.engine.PlayerController

@Composable
fun VideoComponent(playerController: PlayerController) {
    val context = LocalContext.current
    // remember keeps one view across recompositions, so the player is not bound to a fresh view
    // each time.
    val playerView = remember {
        PlayerView(context).apply {
            useController = false
            resizeMode = AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            setBackgroundColor(android.graphics.Color.BLACK)
        }
    }

    // Keyed on Unit, so it runs once on entry; a different playerController passed later would not
    // be attached.
    DisposableEffect(Unit) {
        playerView.player = playerController.exoPlayer
        // Clearing the player on dispose leaves the view with no reference to it once this
        // composable is gone.
        onDispose {
            playerView.player = null
        }
    }

    // The factory returns the remembered view, so AndroidView hosts that same instance.
    AndroidView(factory = { playerView }, modifier = Modifier.fillMaxSize())
}
