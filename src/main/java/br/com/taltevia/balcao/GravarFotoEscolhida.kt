package br.com.taltevia.balcao

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

suspend fun gravarFotoEscolhida(contexto: Context, produtoId: String, imagem: Bitmap, fonte: String, gravandoFoto: MutableState<Boolean>, versaoFoto: MutableState<Int>, painelFoto: MutableState<Boolean>, erroFoto: MutableState<String>) {
                                // A null result means success; anything else is the error text.
                                val erro = gravarFotoDoProduto(contexto, produtoId, imagem, fonte)
                                // Cleared on both outcomes.
                                gravandoFoto.value = false
                                if (erro == null) {
                                    // A new version value changes state even if the saved path
                                    // stays the same.
                                    versaoFoto.value++
                                    painelFoto.value = false
                                } else {
                                    erroFoto.value = erro
                                    // The panel closes only on success.
                                    painelFoto.value = true
                                }
}

/**
 * Grava a foto do produto em `fotos/<id>.jpg` (na pasta do app) e avisa o cérebro do caminho.
 * A foto nova vai primeiro para um arquivo à parte: se a gravação falhar, a anterior fica.
 * Devolve null quando gravou, ou o texto do erro.
 */
suspend fun gravarFotoDoProduto(contexto: Context, produtoId: String, imagem: Bitmap, fonte: String): String? = try {
    val destino = File(File(contexto.filesDir, "fotos").apply { mkdirs() }, "$produtoId.jpg")
    withContext(Dispatchers.IO) {
        val novo = File(destino.parentFile, "$produtoId-nova.jpg")
        try {
            novo.outputStream().use { imagem.compress(Bitmap.CompressFormat.JPEG, 85, it) }
            moverOuCopiar(novo, destino)
        } finally {
            apagarArquivo(novo)
        }
    }
    val resposta = ponte("produto_foto_gravar", produtoId, destino.absolutePath, fonte)
    if (resposta.getBoolean("ok")) null else resposta.getString("erro")
} catch (e: Exception) {
    textoDeFalha(e, "Não deu para gravar a foto.")
}
