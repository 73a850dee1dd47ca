package br.com.taltevia.balcao

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import org.json.JSONObject

private var MutableState<JSONObject?>.json: JSONObject?
    get() = value
    set(v) { value = v }

private var MutableState<String?>.text: String?
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.flag: Boolean
    get() = value
    set(v) { value = v }

private var MutableIntState.count: Int
    get() = intValue
    set(v) { intValue = v }

/** Com recibo, sai. Na tela de pagamento, apenas deixa o pagamento. Senão, sai. */
private fun onVoltar(
    sair: () -> Unit,
    recibo: MutableState<JSONObject?>,
    pagando: MutableState<Boolean>,
) = when {
    recibo.json != null -> sair()
    pagando.flag -> pagando.flag = false
    else -> sair()
}

/** Valor padrão de aoMudar: não faz nada. */
private fun ignoreResult(it: JSONObject): Unit = Unit

/** Chama o servidor e põe o resultado no estado; um "erro" na resposta vai para o aviso. */
private fun chamar(
    scope: CoroutineScope,
    trabalhando: MutableState<Boolean>,
    aviso: MutableState<String?>,
    situacao: MutableState<JSONObject?>,
    funcao: String,
    vararg argumentos: String,
    aoMudar: (JSONObject) -> Unit = ::ignoreResult,
) {
    // Set before launching, so a second tap while a call runs is dropped rather than sending the
    // same request twice.
    if (trabalhando.flag) return
    trabalhando.flag = true
    aviso.text = null
    scope.launch {
        try {
            val r = ponte(funcao, *argumentos)
            // An error reply leaves situacao unchanged, so the last good state stays on screen.
            if (r.has("erro")) {
                aviso.text = r.getString("erro")
            } else {
                situacao.json = r
                aoMudar(r)
            }
        } catch (e: Exception) {
            aviso.text = textoDeFalha(e)
        } finally {
            // Cleared on success, error reply or exception; otherwise every later call would be
            // ignored.
            trabalhando.flag = false
        }
    }
}

/** Um código lido: é contado e enviado ao canal; o aviso é limpo quando a contagem está em zero. */
private fun onCodigoLido(
    channel: Channel<String>,
    count: MutableIntState,
    aviso: MutableState<String?>,
    codigo: String,
) {
    // Only the first read of a batch clears the warning, so a warning raised while codes are
    // pending stays visible.
    if (count.count == 0) aviso.text = null
    count.count++
    channel.trySend(codigo)
}

private fun concluir(
    scope: CoroutineScope,
    trabalhando: MutableState<Boolean>,
    aviso: MutableState<String?>,
    recibo: MutableState<JSONObject?>,
    pagando: MutableState<Boolean>,
) {
    if (trabalhando.flag) return
    trabalhando.flag = true
    aviso.text = null
    scope.launch {
        try {
            val r = ponte("venda_concluir")
            // A reply without "ok" makes getBoolean throw, which lands in the catch below as a
            // failure text.
            if (r.getBoolean("ok")) {
                recibo.json = r
                pagando.flag = false
            } else {
                aviso.text = r.getString("erro")
            }
        } catch (e: Exception) {
            aviso.text = textoDeFalha(e)
        } finally {
            trabalhando.flag = false
        }
    }
}
