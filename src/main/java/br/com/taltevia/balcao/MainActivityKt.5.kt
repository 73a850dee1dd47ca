package br.com.taltevia.balcao

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/**
 * Expects either an "erro" string or "vendas" (with "hoje", "semana" and "mes", each holding
 * "faturamento" and "vendas"), "caixas" and "alertas". The other keys are read with get*, which
 * throw if they are absent.
 */
@Composable
private fun TelaInicio(nome: String, teste: String?, aoVender: () -> Unit, aoAbrirCaixa: () -> Unit, aoAbrirEstoque: () -> Unit) {
    val dados = remember { mutableStateOf<JSONObject?>(null) }
    // Keyed on Unit, so the read runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        dados.value = try {
            ponte("tela_inicio")
        } catch (e: Exception) {
            // A failure becomes the same "erro" shape a response can carry, so the error branch
            // below handles both.
            JSONObject().put("erro", textoDeFalha(e))
        }
    }

    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Only the first word is shown: "Maria Silva" gives "Olá, Maria". A name without a
                // space is shown whole.
                Text("Olá, ${nome.substringBefore(' ')}", style = MaterialTheme.typography.headlineMedium)
                Text("Como está a loja hoje", color = TextoSuave, style = MaterialTheme.typography.bodyMedium)
            }
            Image(painterResource(R.drawable.logo_balcao), "Balcão", Modifier.height(34.dp))
        }

        // The banner appears only for a non-null, non-blank text, and that text opens the
        // sentence.
        if (!teste.isNullOrBlank()) {
            RecadoNaTela(
                "$teste. No fim, escolha o plano em Mais › Minha assinatura e siga de onde parou.",
                TipoRecado.ALERTA,
            )
        }

        // null means the read has not finished. Any response with "erro" is shown as the error,
        // even if other keys are present.
        val d = dados.value
        when {
            d == null -> Text("Lendo o banco…", color = TextoSuave)
            d.has("erro") -> Text(d.getString("erro"), color = MaterialTheme.colorScheme.error)
            else -> {
                val v = d.getJSONObject("vendas")
                val hoje = v.getJSONObject("hoje")
                // O cartão grande de "Vendas hoje" é o alvo 'inicio.vendas' do tour.
                Card(
                    Modifier.fillMaxWidth().alvoDoTour("inicio.vendas"),
                    colors = CardDefaults.cardColors(containerColor = AzulBalcao),
                ) {
                    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Vendas hoje", style = MaterialTheme.typography.labelLarge, color = Color.White.copy(alpha = .8f))
                        Text(
                            "R$ ${hoje.getString("faturamento")}",
                            color = Color.White, fontSize = 34.sp,
                            fontWeight = FontWeight.Bold, fontFamily = FonteMono,
                        )
                        Text("${hoje.getInt("vendas")} venda(s)",
                            style = MaterialTheme.typography.bodyMedium, color = Color.White.copy(alpha = .85f))
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Each pair maps a JSON key under "vendas" to its card label. Both keys share
                    // the shape of "hoje".
                    listOf("semana" to "7 dias", "mes" to "Este mês").forEach { (chave, rotulo) ->
                        val r = v.getJSONObject(chave)
                        Card(Modifier.weight(1f), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                            Column(Modifier.padding(14.dp)) {
                                Text(rotulo, color = TextoSuave, style = MaterialTheme.typography.labelMedium)
                                Text("R$ ${r.getString("faturamento")}", fontSize = 18.sp,
                                    fontWeight = FontWeight.Bold, fontFamily = FonteMono)
                                Text("${r.getInt("vendas")} venda(s)", style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }

                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Caixa", style = MaterialTheme.typography.titleMedium)
                        val caixas = d.getJSONArray("caixas")
                        // With no open register, the list is replaced by a prompt to open one.
                        if (caixas.length() == 0) {
                            Text("Nenhum caixa aberto na loja.", color = TextoSuave)
                            OutlinedButton(aoAbrirCaixa, Modifier.fillMaxWidth().height(48.dp)) {
                                Text("Abrir caixa")
                            }
                        } else {
                            for (i in 0 until caixas.length()) {
                                val c = caixas.getJSONObject(i)
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        Text("${c.getString("terminal")} · ${c.getString("operador")}",
                                            style = MaterialTheme.typography.bodyLarge)
                                        Text("aberto às ${c.getString("desde")}",
                                            style = MaterialTheme.typography.bodySmall)
                                    }
                                    // optString gives "" for a missing key, which hides the
                                    // amount. getString is then used only when a value is known to
                                    // exist.
                                    val gaveta = c.optString("gaveta")
                                    if (gaveta.isNotBlank()) {
                                        Text("R$ ${c.getString("gaveta")}", fontWeight = FontWeight.Bold, fontFamily = FonteMono)
                                    }
                                }
                            }
                        }
                    }
                }

                val alertas = d.getJSONArray("alertas")
                // The warnings card, with its link to stock, appears only when there is at least
                // one warning.
                if (alertas.length() > 0) {
                    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color(0xFFFFF4E0))) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text("Atenção", style = MaterialTheme.typography.titleMedium, color = Alerta)
                            for (i in 0 until alertas.length()) {
                                Text("• ${alertas.getString(i)}", color = TextoForte)
                            }
                            TextButton(aoAbrirEstoque) { Text("Ver o estoque") }
                        }
                    }
                }

                Button(aoVender, Modifier.fillMaxWidth().height(56.dp)) {
                    Text("Ir para as Vendas")
                }
            }
        }
    }
}
