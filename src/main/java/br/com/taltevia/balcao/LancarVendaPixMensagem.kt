package br.com.taltevia.balcao

import org.json.JSONObject

internal class LancarVendaPixMensagem(private val pedido: JSONObject) : (JSONObject) -> String {
    /**
     * Ignores the reply; the number comes from pedido, and getInt throws if it is missing.
     */
    override fun invoke(resposta: JSONObject): String =
        "Venda do Pix do pedido ${pedido.getInt("numero")} lançada."
}
