package br.com.taltevia.balcao

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

internal class LancarVendaPixAcao(
    private val id: String?,
    private val pedido: JSONObject,
    private val scope: CoroutineScope,
    private val ocupado: MutableState<Boolean>,
    private val erros: MutableState<Map<String, String>>,
    private val sucesso: MutableState<String?>,
    private val aviso: MutableState<String?>,
    private val recarregar: MutableIntState,
) : () -> Unit {
    override fun invoke() {
        // Also passes a message built from pedido. A null id throws at id!! before either the bridge
        // call or the message is constructed.
        agir(
            scope, ocupado, erros, sucesso, aviso, recarregar, id!!,
            LancarVendaPixPonte(id),
            LancarVendaPixMensagem(pedido),
        )
    }
}
