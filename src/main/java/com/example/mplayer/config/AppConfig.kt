/*
 * Saves the server base URL in private SharedPreferences and reads it back, falling back to a
 * built-in default when none was saved. Both the getter and the setter add a trailing slash when
 * it is missing, so callers can append paths directly.
 */
package com.example.mplayer.config

import android.content.Context

object AppConfig {
    private const val PREF_NAME = "app_config"
    private const val KEY_SERVER_URL = "server_url"

    private const val DEFAULT_URL = "http://192.168.0.104:8000/"

    fun getServerUrl(context: Context): String {
        val prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        val url = prefs.getString(KEY_SERVER_URL, DEFAULT_URL) ?: DEFAULT_URL

        return if (url.endsWith("/")) url else "$url/"
    }

    fun setServerUrl(context: Context, url: String) {
        val sanitizedUrl = if (url.endsWith("/")) url else "$url/"

        context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
            .edit()
            .putString(KEY_SERVER_URL, sanitizedUrl)
            .apply()
    }
}
