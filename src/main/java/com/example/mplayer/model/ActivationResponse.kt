/*
 * Holds an activation reply: a required active flag, plus code, identifier and expiry, which
 * default to null.
 */
package com.example.mplayer.model

data class ActivationResponse(
    val ativo: Boolean,
    val codigo: String? = null,
    val identifier: String? = null,
    val expires_in: Int? = null
)
