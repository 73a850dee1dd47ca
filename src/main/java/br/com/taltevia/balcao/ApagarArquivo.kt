package br.com.taltevia.balcao

import java.io.File

/**
 * Apaga o arquivo `novo`, se ele existir. Um erro ao apagar não sobe: fica
 * guardado no Result devolvido.
 */
fun apagarArquivo(novo: File): Result<Unit> = runCatching {
    // A false return from delete() is not reported. The Result fails only when an exception is
    // thrown.
    if (novo.exists()) novo.delete()
}
