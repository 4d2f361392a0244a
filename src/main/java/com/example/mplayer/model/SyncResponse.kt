/*
 * Only ativo has no default, so it must be passed; playlist defaults to an empty list, not null.
 */
package com.example.mplayer.model

data class SyncResponse(
    val ponto_info: PontoInfo? = null,
    val config: ConfigModel? = null,
    val comandos: CommandModel? = null,
    val playlist: List<PlaylistItem>? = emptyList(),
    val update: UpdateModel? = null,
    val ativo: Boolean?
)
