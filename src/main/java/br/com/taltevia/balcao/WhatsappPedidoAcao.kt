/*
 * A callback that passes the scope, the busy and error state holders, the Android Context and the
 * order id to whatsapp. A null id throws before whatsapp is called.
 */
package br.com.taltevia.balcao

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class WhatsappPedidoAcao(
    private val id: String?,
    private val scope: CoroutineScope,
    private val ocupado: MutableState<Boolean>,
    private val erros: MutableState<Map<String, String>>,
    private val contexto: Context,
) : () -> Unit {
    override fun invoke() {
        whatsapp(scope, ocupado, erros, contexto, id!!)
    }
}
