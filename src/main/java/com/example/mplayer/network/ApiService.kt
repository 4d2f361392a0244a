/*
 * Declares the player's HTTP endpoints for Retrofit, which builds the implementation from the
 * annotations. The two activation calls return Call objects that the caller must execute or
 * enqueue, while the playlist, log and sync calls are suspend functions run inside a coroutine.
 * All calls except the activation ones put the device hardware id into the URL path.
 */
package com.example.mplayer.network

import com.example.mplayer.model.ActivationResponse
import com.example.mplayer.model.DeviceModel
import com.example.mplayer.model.LogRequest
import com.example.mplayer.model.PlaylistResponse
import com.example.mplayer.model.SyncResponse
import retrofit2.Call
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

interface ApiService {
    @POST("api/player/checar-ativacao")
    fun checarAtivacao(@Body request: DeviceModel): Call<ActivationResponse>

    @POST("api/player/gerar-codigo")
    fun gerarCodigo(@Body request: DeviceModel): Call<ActivationResponse>
    /**
     * The parsed body is returned directly, so a non-2xx reply surfaces as an exception rather
     * than as a value.
     */
    @GET("api/player/playlist/{hardware_id}")
    suspend fun getPlaylist(
        @Path("hardware_id") hardwareId: String
    ): PlaylistResponse

    @POST("api/player/sync/{hardware_id}/logs")
    suspend fun storeLogs(
        @Path("hardware_id") identifier: String,
        @Body body: LogRequest
    ): Response<Void>
    @POST("api/player/logdevice/{hardware_id}")
    suspend fun enviarLogcat(
        @Path("hardware_id") hardwareId: String,
        @Body body: Map<String, String>
    ): Response<Void>
    @GET("api/player/sync-app/{hardware_id}")
    suspend fun syncApp(
        @Path("hardware_id") hardwareId: String,
        @Query("version_code") versionCode: Int
    ): Response<SyncResponse>
}
