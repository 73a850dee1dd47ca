package br.com.taltevia.balcao

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class CancelarPedidoAcao(
    private val pedido: JSONObject,
    private val cancelando: MutableState<JSONObject?>,
) : () -> Unit {
    /**
     * Makes no bridge call; it only sets cancelando to pedido.
     */
    override fun invoke() {
        cancelando.value = pedido
    }
}
