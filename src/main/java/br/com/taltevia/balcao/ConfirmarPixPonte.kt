package br.com.taltevia.balcao

import org.json.JSONObject

/** Confirma o Pix do pedido pela ponte. */
internal class ConfirmarPixPonte(private val id: String?) : suspend () -> JSONObject {
    /**
     * The id!! check runs only on invoke, so a null id fails then.
     */
    override suspend fun invoke(): JSONObject = ponte("pedidos_confirmar_pix", id!!)
}
