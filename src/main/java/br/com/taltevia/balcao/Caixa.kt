/*
 * Shows the cash drawer state and runs its three flows: opening it with a change fund, cash
 * withdrawals and top-ups, and closing it by counting the drawer. TelaCaixa loads the drawer state
 * from ponte("caixa_situacao") into situacao. Depending on that state it shows the open action or
 * the running drawer card, and it opens at most one PainelNumero-based panel per flag. Each
 * panel's aoConfirmar calls the bridge and returns the bridge's error text, or null after handling
 * a successful response. Successful movements and closings bump versao, which reloads the state
 * from the bridge. PainelFechamento must finish loading its summary before its confirm reaches
 * caixa_fechar.
 */
package br.com.taltevia.balcao

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

// =====================================================================
//  CAIXA -- abrir/fechar caixa, sangria, reforco e fechamento cego.
//
//  Os tres fluxos (abrir, movimento, fechar) sao paineis numericos
//  via [PainelNumero]; entre eles so recado.
// =====================================================================

@Composable
fun TelaCaixa(aoVoltar: () -> Unit) {
    // Holds the last state JSON from the bridge; null means nothing has loaded yet, and every
    // branch below reads it through s.
    val situacao = remember { mutableStateOf<JSONObject?>(null) }
    val falha = remember { mutableStateOf<String?>(null) }
    val abrindoCaixa = remember { mutableStateOf(false) }
    // Holds "sangria" or "reforco" while that panel is shown, and null hides it; the string is
    // passed unchanged as PainelMovimento's tipo and then to the bridge.
    val movimento = remember { mutableStateOf<String?>(null) } // sangria/reforco
    val fechando = remember { mutableStateOf(false) }
    // Holds the message returned by a successful close and shows it as a success notice until the
    // drawer is opened again.
    val mensagemFinal = remember { mutableStateOf<String?>(null) } // pos-fechamento
    // Acts only as the key of the loading effect below: incrementing it forces a fresh
    // caixa_situacao call.
    val versao = remember { mutableIntStateOf(0) }

    BackHandler(onBack = aoVoltar)

    // Runs on first composition and again on every change of versao. falha is cleared first so an
    // old error does not linger during the reload. On an exception situacao keeps its previous
    // value, so the screen still shows the last known state with the error above it.
    LaunchedEffect(versao.intValue) {
        falha.value = null
        try { situacao.value = ponte("caixa_situacao") } catch (e: Exception) {
            falha.value = textoDeFalha(e)
        }
    }

    // One snapshot of the state, so the header and the body are built from the same JSON.
    val s = situacao.value

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Subtitle example: terminal "3" gives "Este aparelho · 3". A blank or absent terminal, or
        // state that has not loaded yet, gives just "Este aparelho".
        TopoDaTela(
            titulo = "Caixa",
            aoVoltar = aoVoltar,
            // Terminal deste aparelho no cabecalho, quando informado.
            subtitulo = if (s != null) {
                "Este aparelho" + s.optString("terminal")
                    .takeIf { it.isNotBlank() }?.let { " \u00b7 $it" }.orEmpty()
            } else {
                "Este aparelho"
            },
        )

        // The error and the post-close success notice are independent, so both can appear at once.
        falha.value?.let { RecadoNaTela(it) }
        mensagemFinal.value?.let { RecadoNaTela(it, tipo = TipoRecado.SUCESSO) }

        // "Carregando…" shows only while nothing has loaded and no error exists; if the first load
        // fails, only the error notice is shown.
        if (s == null) {
            if (falha.value == null) {
                Text(
                    "Carregando\u2026",
                    color = textoSuave,
                )
            }
        } else if (!s.getBoolean("aberto")) {
            // ---- caixa fechado: so a acao ----
            TelaVazia(
                pose = Pose.EXPLICANDO,
                titulo = "Caixa fechado",
                texto = "Abra o caixa com o fundo de troco para come" + "\u00e7" + "ar a vender.",
                rotuloAcao = "Abrir caixa",
                aoAgir = { abrindoCaixa.value = true },
            )
        } else {
            // ---- caixa aberto ----
            Column(
                modifier = Modifier
                    .weight(1f)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // In blind mode the drawer amount is hidden and the operator only sees a prompt to
                // count; otherwise "gaveta" is shown as the bridge's text, prefixed with "R$ " and
                // not reformatted here.
                CartaoDeTela(cor = azulBalcao, espaco = 4) {
                    if (s.optBoolean("cego")) {
                        Row(verticalAlignment = Alignment.Top) {
                            Icon(
                                Icons.Filled.Lock, null,
                                modifier = Modifier.size(18.dp),
                                tint = Color.White,
                            )
                            Spacer(Modifier.width(8.dp))
                            Text(
                                "Fechamento cego",
                                color = Color.White,
                                style = MaterialTheme.typography.labelLarge,
                            )
                        }
                        Text(
                            "Conte a gaveta ao fechar.",
                            color = Color.White,
                            style = MaterialTheme.typography.titleMedium,
                        )
                    } else {
                        Text(
                            "Na gaveta",
                            color = Color.White.copy(alpha = 0.8f),
                            style = MaterialTheme.typography.labelLarge,
                        )
                        Text(
                            "R$ " + s.getString("gaveta"),
                            color = Color.White,
                            fontSize = 34.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = fonteMono,
                        )
                    }
                    // Operator and opening time come straight from the state JSON; getString
                    // throws if either key is missing.
                    Text(
                        "${s.getString("operador")} \u00b7 aberto \u00e0s ${s.getString("desde")}",
                        color = Color.White.copy(alpha = 0.85f),
                        style = MaterialTheme.typography.bodyMedium,
                    )
                }
                Text(
                    "Sangria tira dinheiro da gaveta; refor" + "\u00e7" + "o coloca. " +
                        "Ao fechar, conte a gaveta e confira.",
                    modifier = Modifier.padding(horizontal = 4.dp),
                    style = MaterialTheme.typography.bodySmall,
                )
                // Each button stores its movement type, which also selects the panel's title, hint
                // and bridge argument.
                Row(
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    OutlinedButton(
                        onClick = { movimento.value = "sangria" },
                        modifier = Modifier
                            .weight(1f)
                            .height(56.dp),
                    ) { Text("Sangria") }
                    OutlinedButton(
                        onClick = { movimento.value = "reforco" },
                        modifier = Modifier
                            .weight(1f)
                            .height(56.dp),
                    ) { Text("Refor" + "\u00e7" + "o") }
                }
                // Only raises the flag; the closing flow and its checks live in PainelFechamento.
                Button(
                    onClick = { fechando.value = true },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                ) { Text("Fechar caixa") }
            }
        }

        // ---- paineis ----
        if (abrindoCaixa.value) {
            // On success the response itself becomes the new state without a reload, and any
            // earlier close message is cleared. aceitaZero allows opening with an empty drawer. A
            // response containing "erro" is returned as the panel's error text.
            PainelNumero(
                titulo = "Abrir caixa",
                modo = ModoNumero.DINHEIRO,
                aoFechar = { abrindoCaixa.value = false },
                aoConfirmar = { valor ->
                    val r = ponte("caixa_abrir", valor)
                    if (r.has("erro")) r.getString("erro") else {
                        situacao.value = r
                        mensagemFinal.value = null
                        null
                    }
                },
                dica = "Fundo de troco: quanto h" + "\u00e1" + " na gaveta agora.",
                rotuloBotao = "Abrir caixa",
                aceitaZero = true,
            )
        }
        // On success the response is stored right away, and versao is then bumped, so a fresh
        // caixa_situacao result replaces it.
        movimento.value?.let { acao ->
            PainelMovimento(
                tipo = acao,
                aoFechar = { movimento.value = null },
                aoSalvar = { r ->
                    situacao.value = r
                    versao.intValue++
                },
            )
        }
        // The close response is not stored as state; bumping versao reloads the drawer state from
        // the bridge after the message is saved.
        if (fechando.value) {
            PainelFechamento(
                aoFechar = { fechando.value = false },
                aoConcluir = { mensagem ->
                    mensagemFinal.value = mensagem
                    versao.intValue++
                },
            )
        }
    }
}

/** Sangria/reforco: valor + motivo opcional, direto na ponte. */
@Composable
private fun PainelMovimento(
    tipo: String,
    aoFechar: () -> Unit,
    aoSalvar: (JSONObject) -> Unit,
) {
    // The same title also serves as the button label and as the fallback reason sent to the
    // bridge.
    val titulo = if (tipo == "sangria") "Sangria" else "Refor" + "\u00e7" + "o"
    // Remembered inside this panel, so the typed reason is discarded whenever the panel leaves
    // composition.
    val motivo = remember { mutableStateOf("") }
    // The bridge receives the type, the amount and the trimmed reason; a blank reason is replaced
    // by the title, so "  " is sent as "Sangria".
    PainelNumero(
        titulo = titulo,
        modo = ModoNumero.DINHEIRO,
        aoFechar = aoFechar,
        aoConfirmar = { valor ->
            val r = ponte(
                "caixa_movimentar",
                tipo, valor, motivo.value.trim().ifBlank { titulo },
            )
            if (r.has("erro")) r.getString("erro") else {
                // Hands the whole response to the caller, which uses it as the new drawer state.
                aoSalvar(r)
                null
            }
        },
        dica = if (tipo == "sangria") "Quanto sai da gaveta." else "Quanto entra na gaveta.",
        rotuloBotao = titulo,
        conteudo = {
            OutlinedTextField(
                value = motivo.value,
                onValueChange = { motivo.value = it.take(60) }, // texto LIVRE vai pra ponte
                modifier = Modifier.fillMaxWidth(),
                singleLine = true,
                label = { Text("Motivo (opcional)") },
            )
        },
    )
}

/** Fechamento: mostra o resumo (se o caixa nao for cego) e pede a
 *  contagem da gaveta. */
@Composable
private fun PainelFechamento(
    aoFechar: () -> Unit,
    aoConcluir: (String) -> Unit,
) {
    // resumo holds the closing summary once the bridge reports ok. erroResumo holds either the
    // bridge's error or the text of a thrown exception.
    val resumo = remember { mutableStateOf<JSONObject?>(null) }
    val erroResumo = remember { mutableStateOf<String?>(null) }

    // Keyed on Unit, so the summary is requested once each time the panel enters composition.
    // Because the panel is created fresh for each close attempt, every attempt gets its own
    // request.
    LaunchedEffect(Unit) {
        try {
            val r = ponte("caixa_resumo_fechamento")
            if (r.getBoolean("ok")) resumo.value = r else erroResumo.value = r.getString("erro")
        } catch (e: Exception) {
            erroResumo.value = textoDeFalha(e)
        }
    }

    // aceitaZero lets the operator report an empty drawer.
    PainelNumero(
        titulo = "Fechar caixa",
        modo = ModoNumero.DINHEIRO,
        aoFechar = aoFechar,
        aoConfirmar = { valor ->
            if (resumo.value == null) {
                // Closing is refused until the summary has loaded, including in blind mode. The
                // load error is shown if there is one, otherwise a wait message, so caixa_fechar
                // is never called before the summary arrives.
                erroResumo.value ?: "Aguarde a conferência do caixa."
            } else {
                val r = ponte("caixa_fechar", valor)
                // On ok the bridge's message goes up through aoConcluir; otherwise its "erro" text
                // becomes the panel's error.
                if (r.getBoolean("ok")) {
                    aoConcluir(r.getString("mensagem"))
                    null
                } else {
                    r.getString("erro")
                }
            }
        },
        dica = "Conte a gaveta e digite o valor.",
        rotuloBotao = "Fechar caixa",
        aceitaZero = true,
        conteudo = {
            val r = resumo.value
            when {
                // An error takes precedence, so a failed summary never shows a stale "Conferindo…"
                // notice.
                erroResumo.value != null -> Text(
                    erroResumo.value!!,
                    color = perigo,
                    style = MaterialTheme.typography.bodyMedium,
                )
                r == null -> Text(
                    "Conferindo\u2026",
                    color = textoSuave,
                    style = MaterialTheme.typography.bodyMedium,
                )
                // When the summary is blind, no branch matches and nothing is drawn. Otherwise the
                // breakdown is shown in a scrollable box capped at 180dp, so long lists do not
                // push the keypad away.
                !r.optBoolean("cego") -> Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(max = 180.dp)
                        .clip(RoundedCornerShape(14.dp))
                        .background(fundoSuave)
                        .verticalScroll(rememberScrollState())
                        .padding(horizontal = 14.dp, vertical = 10.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Opening, expected and per-method amounts are all shown as the bridge's text
                    // after "R$ ".
                    ParChaveValor("Abertura", "R$ " + r.getString("abertura"))
                    // esperado em destaque, depois a soma por forma.
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        verticalAlignment = Alignment.Top,
                    ) {
                        Text(
                            "Esperado na gaveta",
                            modifier = Modifier.weight(1f),
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Text(
                            "R$ " + r.getString("esperado"),
                            color = azulBalcao,
                            fontWeight = FontWeight.Bold,
                            fontFamily = fonteMono,
                        )
                    }
                    // One row per entry of "por_forma", labelled by its "forma".
                    for (f in r.getJSONArray("por_forma").objetos()) {
                        ParChaveValor(f.getString("forma"), "R$ " + f.getString("valor"))
                    }
                }
                // cego: nada a mostrar, o operador so conta a gaveta.
            }
        },
    )
}
