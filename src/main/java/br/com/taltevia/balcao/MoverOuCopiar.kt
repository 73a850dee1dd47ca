package br.com.taltevia.balcao

import java.io.File

/**
 * Move o arquivo `novo` para `destino`. Tenta o renameTo() primeiro; se ele
 * falhar, copia `novo` por cima de `destino` (`overwrite = true`), então não
 * depende do destino estar vazio.
 */
fun moverOuCopiar(novo: File, destino: File) {
    if (!novo.renameTo(destino)) {
        // After this fallback `novo` still exists; only a successful renameTo removes it.
        novo.copyTo(destino, overwrite = true)
    }
}
