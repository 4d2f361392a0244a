/*
 * Holds an Int id and two String fields, none of them nullable.
 */
package com.example.mplayer.model

data class PontoInfo(
    val id: Int,
    val hardware_id: String,
    val nome_ponto: String
)
