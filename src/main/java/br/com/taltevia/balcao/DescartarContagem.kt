/*
 * Discards the count by calling ponte with "contagem_descartar". It always clears both discard
 * flags, then either publishes an error or bumps the reload counter.
 */
package br.com.taltevia.balcao

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class DescartarContagem(
    private val descartando: MutableState<Boolean>,
    private val descartar: MutableState<Boolean>,
    private val recarregar: MutableIntState,
    private val falha: MutableState<String?>,
) {
    suspend fun executar() {
        var erro: String? = null
        try {
            val resposta = ponte("contagem_descartar")
            // A reply without "ok" counts as success; only an explicit false records the error
            // text.
            if (!resposta.optBoolean("ok", true)) {
                erro = resposta.optString("erro", "Não deu para descartar.")
            }
        } catch (e: Exception) {
            erro = textoDeFalha(e)
        }
        descartando.value = false
        descartar.value = false
        // Only a run with no error increments the counter, for example from 3 to 4.
        if (erro != null) falha.value = erro else recarregar.intValue = recarregar.intValue + 1
    }
}
