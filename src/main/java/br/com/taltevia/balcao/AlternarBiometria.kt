/*
 * Asks the bridge to enable fingerprint login; on an ok reply it marks biometrics on and shows a
 * titled notice, otherwise it clears the title and shows an error.
 */
package br.com.taltevia.balcao

import androidx.compose.runtime.MutableState

// Liga a digital pela ponte e mostra o recado com o resultado.
internal suspend fun alternarBiometria(
    temBiometria: MutableState<Boolean>,
    recadoTitulo: MutableState<String?>,
    recado: MutableState<String?>,
) {
    // Any thrown failure becomes null, which sends control to the error branch.
    val o = try { ponte("biometria_ligar", arrayOf()) } catch (e: Throwable) { null }
    if (o != null && o.optBoolean("ok")) {
        writeTemBiometria(temBiometria, true)
        definirAppTexto3(recadoTitulo, "Digital ligada")
        definirAppTexto4(
            recado,
            o.optString("aviso").ifBlank { "Qualquer digital cadastrada neste celular entra como você." },
        )
    } else {
        definirAppTexto3(recadoTitulo, null)
        // A null reply means the call threw, so the fixed text is shown.
        definirAppTexto4(recado, o?.optString("erro") ?: "Não deu para ligar a digital.")
    }
}
