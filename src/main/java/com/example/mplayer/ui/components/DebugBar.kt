/*
 * Draws a one-line status strip on a partly see-through black backdrop. It shows fields from
 * DebugInfo, the time left for the current item and a sync timer value. It keeps no state of its
 * own, so the figures change only when the caller recomposes it with new values.
 */
package com.example.mplayer.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.example.mplayer.model.DebugInfo

@Composable
fun DebugBar(
    debug: DebugInfo,
    itemTimeLeft: Long,
    syncInterval: Int,
    syncTimer: Long,
    modifier: Modifier = Modifier
) {
    // The 0.75 alpha lets content behind the strip show through partly while the text stays
    // readable.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .background(Color.Black.copy(alpha = 0.75f))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Text(debug.nomePonto, color = Color.White, fontSize = 12.sp)
            Text(" | ", color = Color.Gray)
            // Adds one to currentIndex for display, so an index of 0 with 5 items reads "1/5".
            Text("${debug.currentIndex + 1}/${debug.totalItems}", color = Color.White, fontSize = 12.sp)
            Text(" | ", color = Color.Gray)
            Text(debug.currentType.uppercase(), color = Color.Green, fontSize = 12.sp)
            Text(" | ", color = Color.Gray)
            
            // The value is shown as given with an "s" suffix, with no formatting or clamping.
            Text("${itemTimeLeft}s", color = Color.Yellow, fontSize = 12.sp)
            
            Text(" | ", color = Color.Gray)
            
            // Debug de Sincronização (Sync: Xs)
            Text("Sync: ${syncTimer}s", color = Color.Cyan, fontSize = 12.sp)
            
            // As the last child with weight 1, it takes the leftover row width, which keeps the
            // texts packed to the left edge.
            Spacer(Modifier.weight(1f))
        }
    }
}
