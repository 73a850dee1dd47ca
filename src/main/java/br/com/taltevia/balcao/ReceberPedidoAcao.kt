package br.com.taltevia.balcao

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class ReceberPedidoAcao(
    private val pedido: JSONObject,
    private val recebendo: MutableState<JSONObject?>,
) : () -> Unit {
    /**
     * Makes no bridge call; it only sets recebendo to pedido.
     */
    override fun invoke() {
        recebendo.value = pedido
    }
}
