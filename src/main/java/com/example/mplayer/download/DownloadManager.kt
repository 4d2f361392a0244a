/*
 * Keeps local copies of playlist media in line with the server, working on an IO coroutine scope.
 * baixarArquivos walks the items under a mutex and maps each one to a server URL and a file under
 * filesDir/media. It skips paths that escape that folder and hands each URL and file pair to
 * processarDownload. That method downloads only when the file is missing or empty, or when its MD5
 * differs from the item hash. Each transfer writes to a .parcial file and renames it into place
 * once complete, while status publishes the title and percent and returns to null afterwards.
 */
package com.example.mplayer.download

import android.content.Context
import android.util.Log

import com.example.mplayer.config.AppConfig
import com.example.mplayer.model.PlaylistItem

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DownloadManager(private val context: Context) {

    private val downloadScope = CoroutineScope(Dispatchers.IO)

    // Estado do download em andamento (null quando não há download)
    private val _status = MutableStateFlow<DownloadStatus?>(null)
    /**
     * Read-only view for observers; only baixarArquivoIndividual writes the underlying value.
     */
    val status: StateFlow<DownloadStatus?> = _status.asStateFlow()

    private val downloadMutex = Mutex()

    /**
     * Inicia o download de uma lista de itens da playlist.
     */
    fun baixarArquivos(listaDeItens: List<PlaylistItem>) {
        downloadScope.launch {
            // A call made while another cycle holds the mutex returns at once instead of waiting,
            // so its item list is dropped rather than queued.
            if (downloadMutex.isLocked) {
                Log.w("DOWNLOAD", "⚠️ Processo de download já em execução. Ignorando chamada.")
                return@launch
            }
            downloadMutex.withLock {
                Log.d("DOWNLOAD", "🚀 Iniciando ciclo de verificação | Total itens: ${listaDeItens.size}")

                listaDeItens.forEach { item ->
                    if (item.tipo == "webview") {
                        // Webview items have no single file: each relative path in template_files
                        // is fetched from the server's storage/ path into the same relative
                        // location under media.
                        item.template_files?.forEach { pathRelativo ->
                            val pastaMedia = File(context.filesDir, "media")
                            val destino = File(pastaMedia, pathRelativo)
                            if (!dentroDaPasta(pastaMedia, destino)) {
                                Log.w("DOWNLOAD", "⚠️ Caminho fora da pasta de mídia ignorado: $pathRelativo")
                                return@forEach
                            }

                            // URL construída usando o Base URL dinâmico
                            val urlDownload = "${AppConfig.getServerUrl(context).removeSuffix("/")}/storage/${pathRelativo.removePrefix("/")}"

                            // Passando o Hash para validação em precisaAtualizar
                            processarDownload(
                                url = urlDownload,
                                local = destino,
                                hash = item.hash, // Reaproveitamos o hash do item para os arquivos do template
                                titulo = item.titulo ?: "Template"
                            )
                        }
                    } else {
                        item.url?.let { urlCompletaNoDB ->
                            val nomeArquivo = urlCompletaNoDB.substringAfterLast("/")
                            // Other items are stored in media/<tipo>/ under the last URL segment;
                            // for example, url "/videos/a.mp4" with tipo "video" gives
                            // media/video/a.mp4.
                            val pastaDeMidia = File(context.filesDir, "media/${item.tipo}")
                            val arquivoLocal = File(pastaDeMidia, nomeArquivo)
                            if (!dentroDaPasta(File(context.filesDir, "media"), arquivoLocal)) {
                                Log.w("DOWNLOAD", "⚠️ Caminho fora da pasta de mídia ignorado: $urlCompletaNoDB")
                                return@let
                            }

                            // removeSuffix and removePrefix leave exactly one slash between the
                            // base URL and the stored path.
                            val urlDownload = "${AppConfig.getServerUrl(context).removeSuffix("/")}/${urlCompletaNoDB.removePrefix("/")}"

                            processarDownload(
                                url = urlDownload,
                                local = arquivoLocal,
                                hash = item.hash,
                                titulo = item.titulo ?: nomeArquivo
                            )
                        }
                    }
                }
                Log.d("DOWNLOAD", "🏁 Fim do ciclo de verificação")

            }
        }
    }

    /**
     * Compares canonical paths, so ".." segments and symlinks are resolved first; for example,
     * media/../x resolves outside and returns false. Requiring the trailing separator also rejects
     * the base folder itself and siblings such as media2.
     */
    private fun dentroDaPasta(base: File, arquivo: File): Boolean {
        val basePath = base.canonicalPath
        return arquivo.canonicalPath.startsWith(basePath + File.separator)
    }

    private fun processarDownload(
        url: String,
        local: File,
        hash: String?,
        titulo: String
    ) {
        if (precisaAtualizar(local, hash)) {
            Log.d("DOWNLOAD", "⬇️ Baixando: $titulo")

            baixarArquivoIndividual(URL(url), local, titulo)
        } else {
            Log.d("DOWNLOAD", "✅ Já atualizado: $titulo")
        }
    }

    /**
     * Checa se um arquivo local existe ou precisa ser atualizado comparando o Hash MD5.
     * Sem hash do servidor, um arquivo local não vazio é mantido.
     */
    private fun precisaAtualizar(local: File, hashServidor: String?): Boolean {
        // A missing or zero-length file is always downloaded, even when the item has no hash.
        if (!local.exists() || local.length() == 0L) return true
        
        if (hashServidor == null) {
            return false 
        }

        val hashLocal = calcularMD5(local)
        // The comparison is exact, so the server hash must match the lowercase hex produced by
        // calcularMD5.
        return hashServidor != hashLocal
    }

    private fun calcularMD5(file: File): String {
        return try {
            val md = MessageDigest.getInstance("MD5")
            FileInputStream(file).use { fis ->
                val buffer = ByteArray(8192)
                var read: Int
                while (fis.read(buffer).also { read = it } != -1) {
                    md.update(buffer, 0, read)
                }
            }
            // Each byte becomes two lowercase hex digits, giving a 32-character string.
            md.digest().joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            ""
        }
    }

    private fun baixarArquivoIndividual(url: URL, destino: File, titulo: String) {
        // Baixa num arquivo temporário: o destino só recebe o arquivo completo
        val temporario = File(destino.path + ".parcial")
        try {
            _status.value = DownloadStatus(titulo, 0)
            destino.parentFile?.mkdirs()

            val conexao = url.openConnection() as HttpURLConnection
            conexao.connectTimeout = 10000
            conexao.readTimeout = 15000

            // This is -1 when the server sends no length; in that case no progress is published
            // and the size check below is skipped.
            val fileLength = conexao.contentLength

            conexao.inputStream.use { input ->
                FileOutputStream(temporario).use { output ->
                    val buffer = ByteArray(8192)
                    var bytesCopied: Int = 0
                    var read: Int
                    while (input.read(buffer).also { read = it } != -1) {
                        output.write(buffer, 0, read)
                        bytesCopied += read
                        if (fileLength > 0) {
                            // Multiplying as Long avoids Int overflow once bytesCopied passes
                            // about 21 MB; for example, 4096 of 8192 bytes gives 50.
                            val percentual = (bytesCopied * 100L / fileLength).toInt().coerceIn(0, 100)
                            _status.value = DownloadStatus(titulo, percentual)
                        }
                    }
                }
            }
            // A short body throws here, so the catch deletes the partial file and the existing
            // destination is left untouched.
            if (fileLength > 0 && temporario.length() < fileLength) throw IOException("Download incompleto: ${temporario.length()} de $fileLength bytes")
            temporario.renameTo(destino)
            Log.d("DOWNLOAD", "✅ Download concluído: $titulo")
        } catch (e: Exception) {
            temporario.delete()
            Log.e("DOWNLOAD", "❌ Falha ao baixar $titulo", e)
        } finally {
            // Runs on success and failure alike, so observers see null once a transfer ends.
            _status.value = null
        }
    }

    /**
     * Only checks that the file exists and is non-empty; no hash is compared here.
     */
    fun estaPronto(caminho: String): Boolean {
        val file = File(caminho)
        return file.exists() && file.length() > 0
    }
}
