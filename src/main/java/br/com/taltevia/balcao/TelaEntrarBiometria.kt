package br.com.taltevia.balcao

import androidx.compose.runtime.MutableState

// Entra pela digital, pedindo à ponte.
internal suspend fun telaEntrarBiometria(
    aoEntrar: (String, String) -> Unit,
    erro: MutableState<String?>,
) {
    try {
        val o = ponte("biometria_entrar", arrayOf())
        // Success and refusal are both handled by TelaEntrarTratar; only thrown failures land
        // here.
        TelaEntrarTratar(aoEntrar, erro, o)
    } catch (e: Exception) {
        definirErroEntrar(erro, textoDeFalha(e))
    }
}
