/*
 * Callback that passes the injected scope, UI state holders, order id and an AvancarPedidoPonte,
 * which calls "pedidos_avancar", to agir when invoked.
 */
package br.com.taltevia.balcao

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class AvancarPedidoAcao(
    private val id: String?,
    private val scope: CoroutineScope,
    private val ocupado: MutableState<Boolean>,
    private val erros: MutableState<Map<String, String>>,
    private val sucesso: MutableState<String?>,
    private val aviso: MutableState<String?>,
    private val recarregar: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // id!! throws on a null id before agir runs.
        agir(scope, ocupado, erros, sucesso, aviso, recarregar, id!!, AvancarPedidoPonte(id))
    }
}
