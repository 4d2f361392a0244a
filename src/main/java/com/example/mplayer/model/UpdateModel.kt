/*
 * The first four fields must be given; hash_md5 and change_log default to null.
 */
package com.example.mplayer.model

data class UpdateModel(
    val nova_versao: String,
    val version_code: Int,
    val deve_atualizar: Boolean,
    val url_apk: String,
    val hash_md5: String? = null,
    val change_log: String? = null
)
