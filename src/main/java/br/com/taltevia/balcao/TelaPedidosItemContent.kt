/*
 * Renders one order card of a lazy list by index: it reads the order JSON, looks up that order's
 * error by its id and gives CartaoPedido one action object per operation. Every card gets the same
 * busy flag, error map, messages and reload counter, while receive and cancel get only the order
 * and a selection state.
 */
package br.com.taltevia.balcao

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

class TelaPedidosItemContent(
    private val items: List<JSONObject>,
    private val escopo: CoroutineScope,
    private val contexto: Context,
    private val erros: MutableState<Map<String, String>>,
    private val ocupado: MutableState<Boolean>,
    private val sucesso: MutableState<String?>,
    private val aviso: MutableState<String?>,
    private val recarregar: MutableIntState,
    private val recebendo: MutableState<JSONObject?>,
    private val cancelando: MutableState<JSONObject?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val pedido = items[index]
        // org.json's getString throws if "id" is missing, so each order must carry it.
        val id = pedido.getString("id")
        // Each action is remembered by its keys, and ones that capture pedido key on it, so a
        // reloaded order yields fresh actions.
        CartaoPedido(pedido, erros.value[id], ocupado.value, remember(escopo, id) { AceitarPedidoAcao(id, escopo, ocupado, erros, sucesso, aviso, recarregar) }, remember(escopo, id) { ConfirmarPixAcao(id, escopo, ocupado, erros, sucesso, aviso, recarregar) }, remember(escopo, id, pedido) { LancarVendaPixAcao(id, pedido, escopo, ocupado, erros, sucesso, aviso, recarregar) }, remember(escopo, id) { AvancarPedidoAcao(id, escopo, ocupado, erros, sucesso, aviso, recarregar) }, remember(pedido) { ReceberPedidoAcao(pedido, recebendo) }, remember(pedido) { CancelarPedidoAcao(pedido, cancelando) }, remember(escopo, contexto, id) { WhatsappPedidoAcao(id, escopo, ocupado, erros, contexto) })
    }
}
