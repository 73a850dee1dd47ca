/*
 * Renders one count row and marks whether the product has been counted.
 */
package br.com.taltevia.balcao

import androidx.compose.runtime.Composable
import org.json.JSONObject

// Uma linha da contagem, na posição [index] da lista; tocar chama [onClick].
@Composable
fun ItemContagem(index: Int, item: JSONObject, onClick: () -> Unit) {
        // Dividers go only between rows, never above the first one.
        if (index > 0) DivisoriaDaLista()
        // Each getString call throws JSONException if its key is missing.
        val contado = item.getString("contado")
        val codigo = item.getString("codigo")
        // A blank "contado" means the item is not yet counted, so the row shows a dash, no unit,
        // the neutral button colour and the "contar" label.
        val jaContado = contado.isNotBlank()
        LinhaDeProduto(
            nome = item.getString("descricao"),
            codigo = "cód $codigo",
            direita = if (jaContado) contado else "—",
            sub = if (jaContado) item.getString("unidade") else "",
            corBotao = if (jaContado) azulBalcao else bordaForte,
            rotuloBotao = if (jaContado) "✓ contado" else "contar",
            acao = onClick,
        )
}
