/*
 * Shows the team audit for a chosen period by loading one JSON snapshot through ponte and turning
 * it into four card lists. The period state in TelaEquipe keys a LaunchedEffect, so each change
 * clears the old data and error and then loads again. The body then shows one of four things: a
 * loading text, the error notice, an empty state, or the cards. LinhaFechamento and LinhaDoTempo
 * each draw one row from a single JSON object. Any field they read must be present, because
 * getString and getBoolean throw when a key is missing.
 */
package br.com.taltevia.balcao

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

/**
 * Tela Equipe — auditoria do que a equipe fez no período: caixas abertos, vendas por pessoa,
 * fechamentos de caixa e a linha do tempo das ações.
 */
@Composable
fun TelaEquipe(aoVoltar: () -> Unit) {
    // Starts at "hoje". Each value picked in SeletorPeriodo restarts the load below.
    var periodo by remember { mutableStateOf("hoje") }
    // Null means either still loading or failed; the body tells the two apart through falha.
    var dados by remember { mutableStateOf<JSONObject?>(null) }
    var falha by remember { mutableStateOf<String?>(null) }

    BackHandler { aoVoltar() }

    // A new periodo cancels the running load before this one starts. Resetting both values first
    // keeps the previous period's numbers from showing during the new load.
    LaunchedEffect(periodo) {
        dados = null
        falha = null
        try {
            dados = ponte("tela_equipe", periodo)
        } catch (e: CancellationException) {
            // Rethrown so that cancellation, from a period change or from leaving the screen, is
            // not caught below and shown as an error.
            throw e
        } catch (e: Exception) {
            // On any other exception dados stays null, so the body shows only this message.
            falha = textoDeFalha(e)
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    TopoDaTela("Equipe", aoVoltar, "Só ações dentro do Balcão")

    SeletorPeriodo(periodo) { periodo = it }

    // Only this inner column scrolls. The header and the period selector stay fixed above it.
    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        falha?.let { RecadoNaTela(it) }
        // A local copy is needed because a delegated state property cannot be smart-cast to
        // non-null.
        val d = dados
        if (d == null) {
            if (falha == null) Text("Lendo a auditoria…", color = textoSuave)
        } else {
            // All four keys must arrive as arrays. getJSONArray throws when one is missing, and
            // that happens during composition, outside the load's try.
            val caixas = objetos(d.getJSONArray("caixas"))
            val operadores = objetos(d.getJSONArray("por_operador"))
            val fechamentos = objetos(d.getJSONArray("fechamentos"))
            val linhaDoTempo = objetos(d.getJSONArray("acoes"))

            // The empty state appears only when all four lists are empty. If any list has items,
            // all four cards are drawn.
            if (caixas.isEmpty() && operadores.isEmpty() && fechamentos.isEmpty() && linhaDoTempo.isEmpty()) {
                TelaVazia(Pose.TRABALHANDO, "Ninguém trabalhou neste período",
                    "Vendas, caixas e ações da equipe aparecem aqui.")
            } else {
                // Only this card passes its own text for an empty list.
                CartaoLista("Caixas abertos agora",
                    caixas, "Nenhum caixa aberto.") { c ->
                    PessoaLinha(c.getString("abriu"),
                        "${c.getString("terminal")} · aberto às ${c.getString("aberto_as")}",
                        emReais(c.getDouble("saldo")), alerta)
                }

                // The count sets the plural: 1 gives "1 venda", while 0 or 3 gives "vendas".
                CartaoLista("Vendas por pessoa",
                    operadores) { op ->
                    PessoaLinha(op.getString("usuario"),
                        "${op.getInt("vendas")} venda${if (op.getInt("vendas") != 1) "s" else ""} " +
                            "· ticket ${emReais(op.getDouble("ticket"))} · ${op.getString("papel")}",
                        emReais(op.getDouble("total")))
                }

                CartaoLista("Fechamentos de caixa",
                    fechamentos) { f ->
                    LinhaFechamento(f)
                }

                CartaoLista("Linha do tempo",
                    linhaDoTempo) { acao ->
                    LinhaDoTempo(acao)
                }
            }
        }
    }
    }
}

@Composable
internal fun LinhaFechamento(f: JSONObject) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(f.getString("operador"), style = MaterialTheme.typography.bodyLarge)
            Text("${f.getString("terminal")} · ${f.getString("quando")}",
                style = MaterialTheme.typography.bodySmall)
            // com_diferenca controls both this line and the badge. esperado, contado and diferenca
            // arrive as ready-made text, so they only get the "R$ " prefix instead of going
            // through emReais.
            if (f.getBoolean("com_diferenca")) {
                Text("Esperado R$ ${f.getString("esperado")} · contado R$ ${f.getString("contado")}",
                    style = MaterialTheme.typography.bodySmall)
            }
        }
        Spacer(Modifier.width(12.dp))
        if (f.getBoolean("com_diferenca")) {
            SeloColorido("R$ ${f.getString("diferenca")}", perigo, perigoFundo)
        } else {
            SeloColorido("Bateu", sucesso, sucessoFundo)
        }
    }
}

@Composable
internal fun LinhaDoTempo(a: JSONObject) {
    // Alinhado pelo topo: a hora fica sempre no mesmo lugar, com uma linha de ação ou com várias.
    Row(verticalAlignment = Alignment.Top) {
        // The fixed 92dp width lines up the action column across every row of the timeline.
        Text(a.getString("quando"),
            modifier = Modifier.width(92.dp).padding(top = 2.dp),
            color = textoSuave, style = MaterialTheme.typography.labelMedium, fontFamily = fonteMono)
        Column(Modifier.weight(1f)) {
            val acao = a.getString("acao")
            val detalhe = a.getString("detalhe")
            // The detail is appended after a colon only when it is not blank. An action with an
            // empty detail shows just the action name.
            Text("$acao" + if (detalhe.isNotBlank()) ": ${a.getString("detalhe")}" else "",
                style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
            Text("${a.getString("usuario")} · ${a.getString("terminal")}",
                style = MaterialTheme.typography.bodySmall)
            // Quem autorizou a ação, quando houver.
            val autorizador = a.getString("autorizador")
            // A blank autorizador hides this line. The key must still be present, at least as an
            // empty string.
            if (autorizador.isNotBlank()) {
                Text("Autorizou: ${a.getString("autorizador")}",
                    color = alerta, style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/** Uma pessoa: nome, detalhe embaixo e valor à direita (como [LinhaValor]). */
@Composable
private fun PessoaLinha(nome: String, detalhe: String, valor: String, cor: Color = TextoForte) =
    LinhaValor(nome, valor, detalhe, cor)

/** Dinheiro que a auditoria manda como número: 1234.5 vira "R$ 1.234,50". */
private fun emReais(valor: Double): String = "R$ " + dinheiroTexto(valor)
