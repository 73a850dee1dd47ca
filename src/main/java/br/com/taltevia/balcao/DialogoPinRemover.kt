package br.com.taltevia.balcao

import androidx.compose.runtime.MutableState

// Remove o PIN e avisa quem chamou pelo aoMudar.
internal suspend fun dialogoPinRemover(
    aoMudar: (Boolean) -> Unit,
    erro: MutableState<String?>,
) {
    try {
        val o = ponte("pin_remover", arrayOf())
        // A refusal without "erro" shows an empty message rather than throwing.
        if (o.getBoolean("ok")) aoMudar(false) else definirErroPin(erro, o.optString("erro"))
    } catch (e: Exception) {
        definirErroPin(erro, textoDeFalha(e))
    }
}
