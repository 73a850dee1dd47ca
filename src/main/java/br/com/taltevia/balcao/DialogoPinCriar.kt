package br.com.taltevia.balcao

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Cria o PIN com o texto digitado e avisa quem chamou pelo aoMudar.
private suspend fun dialogoPinCriar(
    aoMudar: (Boolean) -> Unit,
    pin: MutableState<String>,
    erro: MutableState<String>,
    salvando: MutableState<Boolean>,
) {
    try {
        // The PIN is trimmed before sending, so surrounding spaces never reach the bridge.
        val o = ponte("pin_criar", arrayOf(dialogoPinPin(pin).trim())) as JSONObject
        if (o.getBoolean("ok")) aoMudar(true) else dialogoPinSetErro(erro, o.getString("erro"))
    } catch (e: Exception) {
        dialogoPinSetErro(erro, textoDeFalha(e))
    } finally {
        // Runs after success, refusal or exception, so the saving flag is always cleared.
        dialogoPinSetSalvando(salvando, false)
    }
}
