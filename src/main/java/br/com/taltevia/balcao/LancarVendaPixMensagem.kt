package br.com.taltevia.balcao

import org.json.JSONObject

internal class LancarVendaPixMensagem(private val p: JSONObject) : (JSONObject) -> String {
    /**
     * Ignores the reply; the number comes from p, and getInt throws if it is missing.
     */
    override fun invoke(it: JSONObject): String =
        "Venda do Pix do pedido ${p.getInt("numero")} lançada."
}
