package br.com.taltevia.balcao

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

private class EntradaConteudoItem(
    private val items: List<JSONObject>,
    private val escopo: CoroutineScope,
    private val aviso: MutableState<String>,
    private val paraLancar: MutableState<JSONObject?>,
) {
    @Composable
    fun LazyItemScope.Conteudo(index: Int) {
        val item = items[index]
        if (index > 0) DivisoriaDaLista()
        // A blank "custo" shows "Custo de hoje" in place of a price.
        val custo = item.getString("custo")
        // The quantity gets a plus sign, so "3" shows as "+3"; tapping hands the row to abrirItem.
        LinhaDeProduto(
            nome = item.getString("descricao"),
            codigo = if (custo.isNotBlank()) "Custo R$ $custo" else "Custo de hoje",
            direita = "+${item.getString("quantidade")}",
            sub = item.getString("unidade"),
            corBotao = AzulBalcao,
            acao = { abrirItem(escopo, aviso, paraLancar, item) },
        )
    }
}
