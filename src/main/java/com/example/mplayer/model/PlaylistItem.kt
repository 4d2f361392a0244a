/*
 * Holds one playlist entry: id, tipo, titulo and duracao must be given, while every other field
 * defaults to null.
 */
package com.example.mplayer.model

data class PlaylistItem(
    val id: Int,
    val tipo: String,
    val titulo: String,
    val duracao: Int,
    val url: String? = null,
    val template_id: Int? = null,
    val template_path: String? = null,
    val template_files: List<String>? = null,
    val campanha_id: Int? = null,
    val hash: String? = null
)
