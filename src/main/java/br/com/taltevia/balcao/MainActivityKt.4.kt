package br.com.taltevia.balcao

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// State accessors and setters used by the connection screen, plus the routine that starts
// the connection and runs it in a coroutine. Used here but declared elsewhere in this file:
//   suspend fun ponte(funcao: String, argumentos: Array<String>): JSONObject
//   fun textoDeFalha(e: Throwable, s: String? = null): String
//   fun telaConectarLambda17(state: MutableState<String?>, s: String?)

private fun telaConectarLambda1(state: MutableState<String>): String {
    return state.value
}

private fun telaConectarLambda4(state: MutableState<String>): String {
    return state.value
}

private fun telaConectarLambda7(state: MutableState<String>): String {
    return state.value
}

private fun telaConectarLambda10(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun telaConectarLambda11(state: MutableState<Boolean>, valor: Boolean) {
    state.value = valor
}

private fun telaConectarLambda13(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun telaConectarLambda14(state: MutableState<Boolean>, valor: Boolean) {
    state.value = valor
}

private fun telaConectarLambda16(state: MutableState<String?>): String? {
    return state.value
}

private fun telaConectar(
    scope: CoroutineScope,
    trabalhando: MutableState<Boolean>,
    erro: MutableState<String?>,
    aoPronto: () -> Unit,
    url: MutableState<String>,
    token: MutableState<String>,
    terminal: MutableState<String>,
    pelo: String = "manual",
    convite: String = ""
) {
    // The busy flag is checked and set before the coroutine starts, so a second tap while a
    // connection is running returns here instead of starting another one.
    if (telaConectarLambda19(trabalhando)) {
        return
    }
    telaConectarLambda20(trabalhando, true)
    // The previous error is cleared so it doesn't linger during the new attempt.
    telaConectarLambda17(erro, null)
    // "qr" connects with the scanned invite; otherwise the manually entered cloud settings are used.
    scope.launch {
        try {
            val resposta = if (pelo == "qr") {
                ponte("conectar_pelo_convite", arrayOf(convite))
            } else {
                ponte(
                    "configurar_nuvem",
                    arrayOf(
                        telaConectarLambda1(url),
                        telaConectarLambda4(token),
                        telaConectarLambda7(terminal)
                    )
                )
            }
            // Success needs both "ok" and "tem_usuarios". A sync that worked but found no users
            // stays on this screen with a message.
            if (resposta.getBoolean("ok") && resposta.getBoolean("tem_usuarios")) {
                aoPronto()
            } else if (resposta.getBoolean("ok")) {
                telaConectarLambda17(
                    erro,
                    "Sincronizou, mas a loja ainda n\u00e3o tem usu\u00e1rios. Cadastre no Gest\u00e3o e sincronize de novo."
                )
            } else {
                telaConectarLambda17(erro, resposta.getString("erro"))
            }
        } catch (e: Exception) {
            // Any exception from the call or from reading the response is shown as the error text.
            telaConectarLambda17(erro, textoDeFalha(e))
        } finally {
            // The busy flag is cleared on every path, including error responses and exceptions, so
            // the screen can try again.
            telaConectarLambda20(trabalhando, false)
        }
    }
}

private fun telaConectarLambda19(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun telaConectarLambda20(state: MutableState<Boolean>, valor: Boolean) {
    state.value = valor
}

private fun telaConectarLambda22(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun telaConectarLambda23(state: MutableState<Boolean>, valor: Boolean) {
    state.value = valor
}
