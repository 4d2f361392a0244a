package com.example.mplayer.engine

import android.content.Context

import com.example.mplayer.model.PlaylistItem

import java.io.File

/**
 * Only rewrites items whose file already exists on disk. Every other item comes back unchanged
 * with its remote url.
 */
class MediaResolver(private val context: Context) {

    // Define a área de armazenamento privado do aplicativo como raiz para arquivos baixados
    private val mediaRoot = File(context.filesDir, "media")

    /**
     * Resolve o caminho local de um item de mídia, substituindo a URL remota 
     * pelo arquivo físico no armazenamento interno se disponível.
     */
    fun resolver(item: PlaylistItem): PlaylistItem {
        // Usa o campo tipo (imagem, video, webview)
        return when (item.tipo.lowercase().trim()) {

            "imagem" -> {
                // Extrai o nome do arquivo da URL para validação local
                val name = item.url?.substringAfterLast("/") ?: ""
                // The local file is found by the last url path segment. For example,
                // ".../a/foto.jpg" maps to filesDir/media/imagem/foto.jpg.
                val file = File(mediaRoot, "imagem/$name")

                // Se o arquivo existir localmente, usa o caminho absoluto
                if (file.exists()) {
                    // copy changes only url and keeps every other field.
                    item.copy(url = file.absolutePath)
                } else item
            }

            "video" -> {
                val name = item.url?.substringAfterLast("/") ?: ""
                // Same lookup as images, but under media/video.
                val file = File(mediaRoot, "video/$name")

                // Se o vídeo estiver baixado, prioriza a reprodução local
                if (file.exists()) {
                    item.copy(url = file.absolutePath)
                } else item
            }

            "webview" -> {
                // Caminho específico para HTMLs sincronizados no diretório de templates
                val path = "${context.filesDir}/media/templates/${item.template_id}/index.html"

                // Envia o caminho do arquivo index.html no campo template_path, sem alterar o campo url.
                item.copy(template_path = path)
            }

            else -> item
        }
    }

    /**
     * Resolve uma lista completa de mídias de uma campanha.
     */
    fun resolverLista(lista: List<PlaylistItem>): List<PlaylistItem> {
        // Keeps the order and size of the list, and resolves each item on its own.
        return lista.map { resolver(it) }
    }
}
