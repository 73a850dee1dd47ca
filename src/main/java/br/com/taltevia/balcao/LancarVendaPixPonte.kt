package br.com.taltevia.balcao

import org.json.JSONObject

/** Lança a venda do Pix do pedido pela ponte. */
internal class LancarVendaPixPonte(private val id: String?) : suspend () -> JSONObject {
    /**
     * The id!! check runs only on invoke, so a null id fails then.
     */
    override suspend fun invoke(): JSONObject = ponte("pedidos_lancar_venda_pix", id!!)
}
