package br.com.taltevia.balcao

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun TelaEntrarEntrarComBiometria(context: Context, scope: CoroutineScope, aoEntrar: (String, String) -> Unit, erro: MutableState<String>) {
    Biometria.pedir(
        context,
        "Entrar no Balcão",
        "Use a digital ou o rosto",
        {
            scope.launch {
                try {
                    TelaEntrarTratar(aoEntrar, erro, ponte("biometria_entrar", emptyArray()))
                } catch (e: Exception) {
                    TelaEntrarLambda14(erro, textoDeFalha(e))
                }
            }
        },
        { mensagem: String -> TelaEntrarLambda14(erro, mensagem) }
    )
}

private fun TelaEntrarEntrarComPin(scope: CoroutineScope, conferindo: MutableState<Boolean>, erro: MutableState<String>, pin: MutableState<String>, aoEntrar: (String, String) -> Unit) {
    // Ignora novos pedidos enquanto a conferência anterior não termina.
    if (TelaEntrarConferindo(conferindo)) return
    // Set before launching, so a second tap made before the coroutine starts is already ignored.
    TelaEntrarDefinirConferindo(conferindo, true)
    TelaEntrarLambda14(erro, null)
    scope.launch {
        try {
            // The PIN is trimmed before it is sent.
            val s = ponte("pin_entrar", arrayOf(TelaEntrarPin(pin).trim())).let { it }
            TelaEntrarTratar(aoEntrar, erro, s)
        } catch (e: Exception) {
            TelaEntrarLambda14(erro, textoDeFalha(e))
        } finally {
            // Cleared in finally so a failed or cancelled attempt still allows the next one.
            TelaEntrarDefinirConferindo(conferindo, false)
        }
    }
}

private fun TelaEntrarEntrar(scope: CoroutineScope, conferindo: MutableState<Boolean>, erro: MutableState<String>, login: MutableState<String>, senha: MutableState<String>, aoEntrar: (String, String) -> Unit) {
    // Ignora novos pedidos enquanto a conferência anterior não termina.
    if (TelaEntrarConferindo(conferindo)) return
    TelaEntrarDefinirConferindo(conferindo, true)
    TelaEntrarLambda14(erro, null)
    scope.launch {
        try {
            // Only the login is trimmed; the password goes to the bridge exactly as typed.
            val s = ponte("entrar", arrayOf(TelaEntrarLogin(login).trim(), TelaEntrarSenha(senha))).let { it }
            TelaEntrarTratar(aoEntrar, erro, s)
        } catch (e: Exception) {
            TelaEntrarLambda14(erro, textoDeFalha(e))
        } finally {
            // Cleared in finally so a failed or cancelled attempt still allows the next one.
            TelaEntrarDefinirConferindo(conferindo, false)
        }
    }
}

/**
 * Missing "ok", "nome", "perfil" or "erro" keys make the getters throw; every caller runs this
 * inside its try, so that failure ends up as a textoDeFalha message.
 */
internal fun TelaEntrarTratar(aoEntrar: (String, String) -> Unit, erro: MutableState<String>, resposta: JSONObject) {
    if (resposta.getBoolean("ok")) aoEntrar(resposta.getString("nome"), resposta.getString("perfil")) else TelaEntrarLambda14(erro, resposta.getString("erro"))
}

private fun TelaEntrarLogin(state: MutableState<String>): String {
    return state.value
}

private fun TelaEntrarSenha(state: MutableState<String>): String {
    return state.value
}

private fun TelaEntrarPin(state: MutableState<String>): String {
    return state.value
}

private fun TelaEntrarOpcao(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun TelaEntrarDefinirOpcao(state: MutableState<Boolean>, valor: Boolean) {
    state.value = valor
}

private fun TelaEntrarErro(state: MutableState<String>): String {
    return state.value
}

private fun TelaEntrarConferindo(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun TelaEntrarDefinirConferindo(state: MutableState<Boolean>, valor: Boolean) {
    state.value = valor
}
