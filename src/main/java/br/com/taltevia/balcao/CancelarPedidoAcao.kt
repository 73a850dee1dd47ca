package br.com.taltevia.balcao

import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class CancelarPedidoAcao(
    private val p: JSONObject,
    private val cancelando: MutableState<JSONObject?>,
) : () -> Unit {
    /**
     * Makes no bridge call; it only sets cancelando to p.
     */
    override fun invoke() {
        cancelando.value = p
    }
}
