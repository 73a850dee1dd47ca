package br.com.taltevia.balcao

import androidx.compose.runtime.MutableState
import org.json.JSONObject

// Entra pela digital, pedindo à ponte.
private suspend fun telaEntrarBiometria(
    aoEntrar: (String, String) -> Unit,
    erro: MutableState<String>,
) {
    try {
        val o = ponte("biometria_entrar", arrayOf()) as JSONObject
        // Success and refusal are both handled by telaEntrarTratar; only thrown failures land
        // here.
        telaEntrarTratar(aoEntrar, erro, o)
    } catch (e: Exception) {
        telaEntrarSetErro(erro, textoDeFalha(e))
    }
}
