/*
 * Shows a supply purchase list suggested by the last 28 days of sales: the list is loaded once,
 * grouped by supplier and rendered as one block per supplier with a total and a send button. Four
 * remembered states link the steps: the loading effect fills the items, total, loading flag and
 * warning, and the rest of the screen reads them. The grouping is recomputed only when a new item
 * list is assigned. Sending fetches the order text through the same bridge call style and hands it
 * to a system share chooser, reusing the same warning state for its errors.
 */
package br.com.taltevia.balcao

import android.content.Context
import android.content.Intent
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Lista de compras, sugerida pela venda dos últimos 28 dias: o que já
 * está pedindo reposição.
 */
@Composable
fun TelaListaCompras(aoVoltar: () -> Unit) {
    // Pressing system back runs the same callback as the top bar's back action.
    BackHandler(onBack = aoVoltar)

    val itens = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val totalEstimado = remember { mutableStateOf("") }
    // Starts true so the calculating message shows before the first response arrives.
    val carregando = remember { mutableStateOf(true) }
    val aviso = remember { mutableStateOf<String?>(null) }
    val escopo = rememberCoroutineScope()
    val contexto = LocalContext.current

    LaunchedEffect(Unit) {
        try {
            val resposta = ponte("lista_compras")
            val lista = resposta.getJSONArray("itens")
            // Copies the JSONArray into a List so groupBy and the remember key below can work on
            // it.
            itens.value = List(lista.length()) { lista.getJSONObject(it) }
            totalEstimado.value = resposta.getString("total_estimado")
        } catch (e: Exception) {
            // Any exception lands here, including a missing key in the response, so a partial
            // response can leave items set without a total.
            aviso.value = textoDeFalha(e)
        }
        carregando.value = false
    }

    // groupBy keeps first-appearance order, and blank suppliers share one fallback group; for
    // suppliers "A", "", "A" the result is ("A", two items) followed by ("Sem fornecedor
    // definido", one item).
    val grupos = remember(itens.value) {
        itens.value.groupBy { item ->
            item.getString("fornecedor").ifBlank { "Sem fornecedor definido" }
        }.toList()
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TopoDaTela(
            titulo = "Lista de compras",
            aoVoltar = aoVoltar,
            subtitulo = if (itens.value.isEmpty()) {
                "Pela venda dos últimos 28 dias"
            } else {
                "${quantosTexto(itens.value.size, "produto", "produtos")} · " +
                    quantosTexto(grupos.size, "fornecedor", "fornecedores")
            },
        )

        // The warning shows above everything else, even while items from an earlier load are still
        // listed.
        aviso.value?.let { RecadoNaTela(it) }

        when {
            // At most one branch is shown; loading wins, and the empty state needs no warning, so
            // a failed load shows only the warning.
            carregando.value -> {
                Text(
                    "Calculando pela venda dos últimos 28 dias…",
                    color = textoSuave,
                )
            }
            itens.value.isEmpty() && aviso.value == null -> {
                TelaVazia(
                    pose = Pose.APROVANDO,
                    titulo = "Nada para comprar",
                    texto = "O estoque está acima do mínimo e cobre a venda da semana.",
                )
            }
        }

        // Checked separately from the when above, so the list and summary appear whenever items
        // exist, regardless of the warning.
        if (itens.value.isNotEmpty()) {
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // Um bloco por fornecedor, com as suas linhas de compra.
                items(grupos, key = { it.first }) { (fornecedor, linhas) ->
                    Column {
                        Text(
                            fornecedor,
                            color = textoSuave,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        linhas.forEach { compra -> LinhaCompra(compra) }
                    }
                }
            }

            CartaoDeTela(espaco = 12) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Custo estimado",
                        modifier = Modifier.weight(1f),
                        color = TextoSuave,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The total is the server's string shown as is, not a sum of the line costs.
                    Text(
                        "R$ ${totalEstimado.value}",
                        fontSize = 22.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = fonteMono,
                    )
                }
                // The button is never disabled, so each tap launches another independent send.
                Button(
                    onClick = { enviar(escopo, contexto, aviso) },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                ) { Text("Enviar pedido") }
            }
        }
    }
}

/** Uma linha de compra sugerida: produto, quanto já tem e a sugestão. */
@Composable
private fun LinhaCompra(compra: JSONObject) {
    // A negative value hides the days line entirely.
    val diasRestantes = compra.getInt("dias_restantes")
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                compra.getString("descricao"),
                style = MaterialTheme.typography.titleMedium,
                overflow = TextOverflow.Ellipsis,
                maxLines = 2,
            )
            // The sales part is dropped only when venda_dia is exactly "0"; with estoque "3",
            // minimo "5" and venda_dia "0" the text is "Tem 3 · mín. 5".
            val motivo = listOfNotNull(
                "Tem ${compra.getString("estoque")} · mín. ${compra.getString("minimo")}",
                compra.getString("venda_dia").takeIf { it != "0" }?.let { "vende $it/dia" },
            ).joinToString(" · ")
            Text(motivo, style = MaterialTheme.typography.bodySmall)
            if (diasRestantes >= 0) {
                val textoDias = if (diasRestantes == 0) {
                    "Acaba hoje"
                } else {
                    "Dura ${quantosTexto(diasRestantes, "dia", "dias")}"
                }
                // Two days or fewer are highlighted with the danger color and semibold weight.
                Text(
                    textoDias,
                    color = if (diasRestantes <= 2) perigo else textoSuave,
                    fontWeight = if (diasRestantes <= 2) FontWeight.SemiBold else FontWeight.Normal,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Spacer(Modifier.width(12.dp))
        // The max width keeps a long quantity from squeezing the description column.
        Column(modifier = Modifier.widthIn(max = 150.dp), horizontalAlignment = Alignment.End) {
            Text(
                compra.getString("quantidade"),
                color = azulBalcao,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = fonteMono,
                textAlign = TextAlign.End,
            )
            Text(
                "≈ R$ ${compra.getString("custo_estimado")}",
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * The order text is fetched again on every tap. A failure is shown in the same warning as the
 * loading error, a send clears it, and the chooser appears on every send.
 */
private fun enviar(escopo: CoroutineScope, contexto: Context, aviso: MutableState<String?>) {
    // The coroutine runs in the composition's scope, so it is cancelled if the screen leaves
    // before it finishes.
    escopo.launch {
        try {
            val texto = ponte("lista_compras_texto").getString("texto")
            val envio = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, texto)
            }
            contexto.startActivity(Intent.createChooser(envio, "Enviar pedido"))
            // Only reached after the chooser is started, so a successful send also clears an
            // earlier loading warning.
            aviso.value = null
        } catch (e: Exception) {
            aviso.value = textoDeFalha(e)
        }
    }
}
