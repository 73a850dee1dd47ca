package br.com.taltevia.balcao

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ReceberPedidoAcao(
    private val p: JSONObject,
    private val recebendo: MutableState<JSONObject?>,
) : () -> Unit {
    /**
     * Makes no bridge call; it only sets recebendo to p.
     */
    override fun invoke() {
        recebendo.value = p
    }
}
