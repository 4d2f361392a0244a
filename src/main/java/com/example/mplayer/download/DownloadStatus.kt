package com.example.mplayer.download

/**
 * Uma classe de dados simples para rastrear o status atual do download.
 *
 * @param nome O nome ou título do arquivo que está sendo baixado.
 * @param percentual O progresso do download, de 0 a 100.
 */
data class DownloadStatus(
    val nome: String,
    val percentual: Int
)
