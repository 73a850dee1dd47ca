/*
 * Renders one comparison row that shows the system and counted quantities, with flagged rows set
 * apart.
 */
package br.com.taltevia.balcao

import androidx.compose.runtime.Composable
import org.json.JSONObject

// Uma linha da conferência, na posição [index] da lista.
@Composable
fun ItemDiferenca(index: Int, item: JSONObject) {
        if (index > 0) DivisoriaDaLista()
        // The "diferente" flag, not a comparison made here, decides the right side: the
        // "diferenca" text in the danger colour, or "ok" in the success colour.
        val diferente = item.getBoolean("diferente")
        val sistema = item.getString("sistema")
        val contado = item.getString("contado")
        val unidade = item.getString("unidade")
        LinhaDeProduto(
            nome = item.getString("descricao"),
            codigo = "sistema $sistema · contado $contado ${unidade.lowercase()}",
            direita = if (diferente) item.getString("diferenca") else "ok",
            corBotao = if (diferente) perigo else sucesso,
        )
}
