package br.com.taltevia.balcao

import android.content.Context
import android.graphics.Bitmap
import androidx.compose.runtime.MutableState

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
