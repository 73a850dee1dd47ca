package br.com.taltevia.balcao

import org.json.JSONObject

/** Avança a etapa do pedido pela ponte. */
internal class AvancarPedidoPonte(private val id: String?) : suspend () -> JSONObject {
    /**
     * The id!! check runs only on invoke, so a null id fails then.
     */
    override suspend fun invoke(): JSONObject = ponte("pedidos_avancar", id!!)
}
