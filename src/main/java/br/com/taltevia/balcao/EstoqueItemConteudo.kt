/*
 * Draws one product row from the JSONObject at index i, with a divider above every row but the
 * first, and a tap opens the sheet by its "id" string.
 */
package br.com.taltevia.balcao

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import org.json.JSONObject

// Cada item da lista de produtos.
@Composable
fun EstoqueItemConteudo(scope: LazyItemScope, i: Int, items: List<Any?>, aoAbrirFicha: (String) -> Unit) {
                        // The cast throws unless the item at i is a JSONObject.
                        val produto = items[i] as JSONObject
                        if (i > 0) DivisoriaDaLista()
                        // When true, the button uses Perigo and reads "abaixo do mínimo";
                        // otherwise TextoForte with an empty label.
                        val abaixoMinimo = produto.getBoolean("abaixo_minimo")
                        LinhaDeProduto(
                            nome = produto.getString("descricao"),
                            codigo = "cód ${produto.getString("codigo")} · R$ ${produto.getString("preco_venda")}",
                            direita = produto.getString("estoque"),
                            sub = produto.getString("unidade"),
                            corBotao = if (abaixoMinimo) Perigo else TextoForte,
                            rotuloBotao = if (abaixoMinimo) "abaixo do mínimo" else "",
                            acao = { aoAbrirFicha(produto.getString("id")) }
                        )
}
