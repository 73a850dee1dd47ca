package br.com.taltevia.balcao

import org.json.JSONObject

/** Aceita o pedido pela ponte. */
internal class AceitarPedidoPonte(private val id: String?) : suspend () -> JSONObject {
    /**
     * The id!! check runs only on invoke, so a null id fails then.
     */
    override suspend fun invoke(): JSONObject = ponte("pedidos_aceitar", id!!)
}
