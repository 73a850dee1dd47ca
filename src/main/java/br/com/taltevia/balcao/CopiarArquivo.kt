package br.com.taltevia.balcao

import android.content.Context
import android.net.Uri

import java.io.File
import java.io.FileOutputStream

/**
 * Copia o conteúdo de uma Uri (do seletor de arquivos) para o arquivo `novo`.
 * Devolve o tamanho copiado, em bytes.
 */
fun copiarArquivo(contexto: Context, uri: Uri, novo: File): Long {
    // openInputStream returns null when the provider cannot open the Uri, so that case becomes an
    // exception.
    val entrada = contexto.contentResolver.openInputStream(uri)
        ?: throw IllegalStateException("Não deu para ler o arquivo escolhido.")
    // Both streams close even if the copy fails. An existing `novo` is truncated first.
    return entrada.use { entradaStream ->
        FileOutputStream(novo).use { saida -> entradaStream.copyTo(saida) }
    }
}
