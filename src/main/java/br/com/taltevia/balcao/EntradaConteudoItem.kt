package br.com.taltevia.balcao

import androidx.compose.runtime.Composable
import org.json.JSONObject

// Uma linha da entrada, na posição [index] da lista; tocar reabre o item ([abrirItem]).
@Composable
fun ItemEntrada(index: Int, item: JSONObject, abrirItem: () -> Unit) {
        if (index > 0) DivisoriaDaLista()
        // A blank "custo" shows "Custo de hoje" in place of a price.
        val custo = item.getString("custo")
        // The quantity gets a plus sign, so "3" shows as "+3"; tapping hands the row to abrirItem.
        LinhaDeProduto(
            nome = item.getString("descricao"),
            codigo = if (custo.isNotBlank()) "Custo R$ $custo" else "Custo de hoje",
            direita = "+${item.getString("quantidade")}",
            sub = item.getString("unidade"),
            corBotao = azulBalcao,
            acao = abrirItem,
        )
}
