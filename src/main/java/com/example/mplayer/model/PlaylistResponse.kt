/*
 * Groups a PontoInfo, an optional playlist_hash and a list of PlaylistItem.
 */
package com.example.mplayer.model

data class PlaylistResponse(
    val ponto_info: PontoInfo,
    val playlist_hash: String?,
    val playlist: List<PlaylistItem>
)
