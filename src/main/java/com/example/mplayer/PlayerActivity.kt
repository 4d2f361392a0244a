/*
 * Runs a looping media player. onCreate builds the managers, starts sync, and launches
 * lifecycleScope coroutines that copy download status, config and the sync countdown into Compose
 * state, reload the playlist every 10 seconds, and drive playback. The playback loop first waits
 * until no download is reported. It then repeatedly takes the next playlist item, resolves it,
 * checks that its local file is ready, loads it into the player controller, counts its duration
 * down and appends a pipe-separated play record. PlayerScreen reads only the mutable state fields,
 * so each write from the loop triggers a recomposition.
 */
package com.example.mplayer

import android.os.Bundle
import android.util.Log
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.lifecycleScope
import com.example.mplayer.commands.CommandManager
import com.example.mplayer.download.DownloadManager
import com.example.mplayer.download.DownloadStatus
import com.example.mplayer.engine.MediaResolver
import com.example.mplayer.engine.PlayerController
import com.example.mplayer.logs.LogManager
import com.example.mplayer.model.ConfigModel
import com.example.mplayer.model.DebugInfo
import com.example.mplayer.model.PlaylistItem
import com.example.mplayer.playlist.PlaylistManager
import com.example.mplayer.storage.StorageManager
import com.example.mplayer.sync.LogcatManager
import com.example.mplayer.sync.OrientationManager
import com.example.mplayer.sync.SyncManager
import com.example.mplayer.ui.screens.PlayerScreen
import com.example.mplayer.util.DeviceUtils
import java.io.File
import java.util.UUID
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class PlayerActivity : ComponentActivity() {

    private lateinit var playerController: PlayerController
    private lateinit var downloadManager: DownloadManager
    private lateinit var mediaResolver: MediaResolver
    private lateinit var commandManager: CommandManager
    private lateinit var logManager: LogManager

    private lateinit var storageManager: StorageManager
    internal lateinit var orientationManager: OrientationManager
    private lateinit var playlistManager: PlaylistManager
    private lateinit var syncManager: SyncManager
    internal lateinit var logcatManager: LogcatManager

    /**
     * A null value means nothing is playing. PlayerScreen then receives aguardandoConteudo = true.
     */
    private val currentItemState = mutableStateOf<PlaylistItem?>(null)
    internal val configState = mutableStateOf<ConfigModel?>(null)
    private val debugState = mutableStateOf<DebugInfo?>(null)
    /**
     * Holds the whole seconds left for the current item. The loop rewrites it every 200 ms and
     * resets it to 0 when the item ends.
     */
    private val itemTimeLeft = mutableLongStateOf(0L)
    internal val syncTimerState = mutableLongStateOf(0L)
    internal val downloadStatusState = mutableStateOf<DownloadStatus?>(null)

    /**
     * Holds the playback loop. onResume checks whether it is still active, and onDestroy cancels
     * it.
     */
    private var engineJob: Job? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Stops the screen from turning off while this window is shown.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        Log.d("PLAYER", "🚀 ACTIVITY CREATED")

        // 1. Inicialização
        logcatManager = LogcatManager(this)
        orientationManager = OrientationManager(this)
        playerController = PlayerController(this)
        storageManager = StorageManager(this)
        downloadManager = DownloadManager(this)
        commandManager = CommandManager(this, storageManager)
        logManager = LogManager(this, storageManager)
        playlistManager = PlaylistManager(this, storageManager, downloadManager)
        mediaResolver = MediaResolver(this)

        syncManager = SyncManager(
            this,
            storageManager,
            commandManager,
            logManager
        )

        // The same id is passed to sync, the playlist loader and the config collector, and is
        // written into every play record.
        val hardwareId = DeviceUtils.getHardwareId(this)

        // 2. Inicia o motor de sincronização
        syncManager.iniciar(hardwareId)

        // 3. Observa o status do download
        lifecycleScope.launch {
            // Runs in lifecycleScope, so collection stops when the activity is destroyed. The same
            // holds for the two collectors below.
            downloadManager.status.collect(DownloadStatusCollector(this@PlayerActivity))
        }

        // 4. Observa Mudanças de Config
        lifecycleScope.launch {
            syncManager.configState.collect(ConfigCollector(this@PlayerActivity, hardwareId))
        }

        lifecycleScope.launch {
            syncManager.timeLeft.collect(SyncTimerCollector(this@PlayerActivity))
        }

        // 5. COROUTINE - SINCRONIZAÇÃO DE PLAYLIST
        lifecycleScope.launch {
            // Runs until lifecycleScope is cancelled. Each pass reloads the playlist for this
            // hardware id.
            while (isActive) {
                playlistManager.carregarPlaylist(hardwareId)

                // Checa a cada 10s, com ou sem itens na playlist
                val intervalo = if (playlistManager.getItens().isEmpty()) 10_000L else 10_000L

                Log.d("PLAYLIST_SYNC", "Status: ${if (playlistManager.getItens().isEmpty()) "Vazia" else "Com itens"}. Próxima checagem em ${intervalo / 1000}s")

                delay(intervalo)
            }
        }

        // 6. LOOP PRINCIPAL (engineJob)
        engineJob?.cancel()
        // Cancelling any earlier job first keeps this field pointing at a single running loop.
        engineJob = lifecycleScope.launch {

            // Carrega apenas o que já existe localmente.
            playlistManager.carregarLocal()

            // Espera o download terminar
            while (downloadManager.status.value != null) {
                // A null status means no download is in progress. While one is running, the loop
                // polls every 2 s before playback starts.
                val status = downloadManager.status.value
                Log.d(
                    "PLAYER",
                    "⏳ Aguardando conclusão do download: ${status?.nome}"
                )
                delay(2000)
            }

            while (isActive) {

                // With no item, the loop clears the UI state so the screen shows its waiting
                // state, then asks again after 3 s.
                val item = playlistManager.getProximoItem()

                if (item == null) {
                    currentItemState.value = null
                    debugState.value = null
                    delay(3000)
                    continue
                }

                val listaItens = playlistManager.getItens()
                // If the playlist coroutine has reloaded the list and the item is no longer in it,
                // indexOf returns -1. The debug position then shows 0.
                val index = listaItens.indexOf(item)
                    .let { if (it == -1) 0 else it }

                val itemResolvido = mediaResolver.resolver(item)

                // --- LÓGICA DE CAMINHO ---
                val caminhoCompleto = if (itemResolvido.tipo.lowercase().trim() == "webview") {
                    // Webview items point to a local template page, defaulting to template "3".
                    // For example, template_id "7" maps to filesDir/media/templates/7/index.html.
                    val idTemplate = itemResolvido.template_id ?: "3"
                    File(filesDir, "media/templates/$idTemplate/index.html").absolutePath
                } else {
                    // Other items use the last URL segment under a folder named by the lowercased
                    // type. For example, type "Video" with url ".../a/clip.mp4" maps to
                    // filesDir/media/video/clip.mp4.
                    val nomeArquivo = itemResolvido.url?.substringAfterLast("/") ?: ""
                    File(filesDir, "media/${itemResolvido.tipo.lowercase()}/$nomeArquivo").absolutePath
                }

                // --- VERIFICAÇÃO ---
                if (!downloadManager.estaPronto(caminhoCompleto)) {
                    // The item is skipped for now, and the loop calls getProximoItem again after 1
                    // s.
                    Log.w("PLAYER", "⚠️ Arquivo não pronto: ${itemResolvido.titulo} | Tipo: ${itemResolvido.tipo} | Caminho: $caminhoCompleto")
                    delay(1000)
                    continue
                }

                // A duration of zero or less falls back to a 10 second slot.
                val tempo =
                    if (itemResolvido.duracao > 0) itemResolvido.duracao else 10

                Log.d(
                    "PLAYER",
                    "▶️ ITEM tipo=${itemResolvido.tipo} tempo=$tempo"
                )

                // --- ATUALIZAÇÃO DE ESTADOS PARA A UI ---
                currentItemState.value = itemResolvido

                // timeLeft here is the item's full duration. The live countdown is kept in
                // itemTimeLeft.
                debugState.value = DebugInfo(
                    nomePonto = storageManager.lerNomePonto(),
                    currentIndex = index,
                    totalItems = listaItens.size,
                    currentType = itemResolvido.tipo,
                    timeLeft = tempo
                )

                // --- CARREGAR NO MOTOR ---

                Log.d("DIAGNOSTICO", "Verificando arquivo: ${File(caminhoCompleto).exists()} - Caminho: $caminhoCompleto")
                val file = File(caminhoCompleto)
                if (itemResolvido.tipo.lowercase().trim() == "webview" && file.exists()) {
                    // Reads the whole HTML file only so its first 100 characters can be logged.
                    Log.d("DEBUG_CONTEUDO", "Primeiros 100 caracteres do HTML: ${file.readText().take(100)}")
                }

                // Only webview items load the checked local file. Every other type is handed its
                // url unchanged, and an empty string if url is null.
                val pathFinal = if (itemResolvido.tipo.lowercase().trim() == "webview") {
                    // Adicionamos um timestamp para "furar" o cache do WebView
                    "file://$caminhoCompleto?t=${System.currentTimeMillis()}"
                } else {
                    itemResolvido.url ?: ""
                }
                playerController.loadContent(itemResolvido.tipo, pathFinal)
                // --- TIMER ---
                val endTime = System.currentTimeMillis() + (tempo * 1000L)

                while (isActive && System.currentTimeMillis() < endTime) {
                    val remaining = endTime - System.currentTimeMillis()
                    // Integer division rounds down. For example, 14850 ms left shows as 14, and
                    // the final second shows as 0.
                    itemTimeLeft.longValue = (remaining / 1000).coerceAtLeast(0)
                    delay(200)
                }
                itemTimeLeft.longValue = 0

                // A fresh UUID and timestamp make each play record distinct, even when the same
                // item repeats.
                val id = UUID.randomUUID().toString()
                val timestamp = System.currentTimeMillis()

                // Formato: id|timestamp|hardware_id|titulo|tipo|midia_id|campanha_id
                val linhaLog = "${id}|${timestamp}|${hardwareId}|${item.titulo}|${item.tipo}|${item.id}|${item.campanha_id ?: 0}"

                // The record uses the unresolved item's title, type and id. A null campaign is
                // written as 0.
                logManager.registrarLinha(linhaLog)

                Log.d("PLAYER", "📝 Log registrado: $linhaLog")

                // --- LOOP VÍDEO ---
                if (itemResolvido.tipo.lowercase().trim() == "video") {
                    // After a video's slot ends, the controller restarts the current content.
                    playerController.restartCurrent()
                }

                Log.d("PLAYER", "⏭️ FIM ITEM - Ciclo concluído")
            }
        }

        // 7. UI (COMPOSE)
        setContent {
            // The state values are read inside setContent, so any write to them recomposes this
            // screen. syncInterval is 0 until a config arrives.
            PlayerScreen(
                playerController = playerController,
                item = currentItemState.value,
                downloadManager = downloadManager,
                debugInfo = debugState.value,
                config = configState.value,
                itemTimeLeft = itemTimeLeft.longValue,
                syncInterval = configState.value?.sync_interval ?: 0,
                downloadStatus = downloadStatusState.value,
                aguardandoConteudo = currentItemState.value == null,
                syncTimer = syncTimerState.longValue
            )
        }
    }


    override fun onDestroy() {
        super.onDestroy()
        // The player is released first, then the playback loop and the log and sync managers are
        // stopped.
        playerController.release()
        engineJob?.cancel()
        logcatManager.parar()
        syncManager.parar()
    }

    override fun onResume() {
        super.onResume()

        // Se a engine (engineJob) parou de trabalhar, reinicia a activity
        if (engineJob?.isActive != true) {
            Log.d("PLAYER", "⚠️ Engine parada, forçando reinício do app para garantir continuidade.")
            finish()
            startActivity(intent)
        }
    }
}
