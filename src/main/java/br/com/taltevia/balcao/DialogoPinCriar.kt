package br.com.taltevia.balcao

import androidx.compose.runtime.MutableState

// Cria o PIN com o texto digitado e avisa quem chamou pelo aoMudar.
internal suspend fun dialogoPinCriar(
    aoMudar: (Boolean) -> Unit,
    pin: MutableState<String>,
    erro: MutableState<String?>,
    salvando: MutableState<Boolean>,
) {
    try {
        // The PIN is trimmed before sending, so surrounding spaces never reach the bridge.
        val o = ponte("pin_criar", arrayOf(pin.value.trim()))
        if (o.getBoolean("ok")) aoMudar(true) else definirErroPin(erro, o.getString("erro"))
    } catch (e: Exception) {
        definirErroPin(erro, textoDeFalha(e))
    } finally {
        // Runs after success, refusal or exception, so the saving flag is always cleared.
        salvando.value = false
    }
}
