/*
 * Builds a new ApiService on every call, reading the base URL from AppConfig with the given
 * Context, so a changed server address takes effect on the next call. Each instance gets its own
 * OkHttp client with body-level logging, 30-second connect, read and write timeouts, and Gson
 * conversion of JSON bodies.
 */
package com.example.mplayer.network

import android.content.Context
import android.util.Log
import com.example.mplayer.config.AppConfig
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

object RetrofitClient {

    fun create(context: Context): ApiService {
        val baseUrl = AppConfig.getServerUrl(context)
        Log.d("MPlayerLog", "SERVIDOR: $baseUrl")
        // BODY level writes full request and response bodies to logcat.
        val logging = HttpLoggingInterceptor().apply {
            level = HttpLoggingInterceptor.Level.BODY
        }

        val httpClient = OkHttpClient.Builder()
            .addInterceptor(logging)
            .connectTimeout(30, TimeUnit.SECONDS) // Timeout de conexão
            .readTimeout(30, TimeUnit.SECONDS)    // Timeout de leitura de dados
            .writeTimeout(30, TimeUnit.SECONDS)   // Timeout de escrita
            .build()

        val retrofit = Retrofit.Builder()
            .baseUrl(baseUrl)
            .client(httpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

        return retrofit.create(ApiService::class.java)
    }
}
