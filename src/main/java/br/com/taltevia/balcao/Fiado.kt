/*
 * Lists the customers who owe on credit and lets the user open one of them and receive a payment
 * against that customer's open titles. TelaFiado owns the list state and swaps itself for
 * DetalheFiado while selecionada holds a pessoa_id. DetalheFiado loads that customer's titles and
 * payment methods through ponte, collects an amount in PainelNumero and sends it with the chosen
 * method. On success it hands the paid and affected title counts back to TelaFiado, which turns
 * them into a message with mensagemRecebimento, closes the detail and reloads the list. The row
 * composables render the JSON objects exactly as the bridge returns them.
 */
package br.com.taltevia.balcao

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.json.JSONObject

/** "Fiado": quem deve, quanto; tocar alguém abre os títulos e recebe
 *  o valor digitado, por inteiro ou parcial. */
@Composable
fun TelaFiado(aoVoltar: () -> Unit) {
    // A non-null selecionada holds the tapped customer's pessoa_id and switches the whole screen
    // to the detail view; nomeSel is stored with it so the detail header can show the name before
    // its own fetch completes.
    var selecionada by remember { mutableStateOf<String?>(null) }
    var nomeSel by remember { mutableStateOf("") }
    var devedores by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var total by remember { mutableStateOf("") }
    var carregando by remember { mutableStateOf(true) }
    var erro by remember { mutableStateOf<String?>(null) }
    var aviso by remember { mutableStateOf<String?>(null) }
    // recarregar is used only as the LaunchedEffect key, so incrementing it is what makes the
    // debtor list load again.
    var recarregar by remember { mutableIntStateOf(0) }

    // System back closes an open detail first and only leaves the screen when the list is showing.
    BackHandler {
        if (selecionada != null) selecionada = null else aoVoltar()
    }

    // Runs on first composition and again each time recarregar changes. On failure devedores and
    // total keep their previous values, so a failed reload leaves the old list on screen under the
    // error message. carregando is cleared after the try in both outcomes.
    LaunchedEffect(recarregar) {
        carregando = true
        try {
            val json = ponte("fiado_devedores")
            devedores = json.getJSONArray("devedores").objetos()
            total = json.getString("total")
            erro = null
        } catch (e: Exception) {
            erro = textoDeFalha(e)
        }
        carregando = false
    }

    // While a customer is selected only the detail is composed, and the return skips the list
    // layout below. The state remembered above stays alive because TelaFiado itself remains in
    // composition.
    if (selecionada != null) {
        DetalheFiado(
            pessoaId = selecionada!!,
            nome = nomeSel,
            aoVoltar = { selecionada = null },
            aoReceber = { quitadas, afetadas ->
                aviso = mensagemRecebimento(quitadas, afetadas)
                selecionada = null
                recarregar++
            },
        )
        return
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TopoDaTela("Fiado", subtitulo = "Quem deve e receber", aoVoltar = aoVoltar)
        aviso?.let { RecadoNaTela(it, TipoRecado.SUCESSO) }
        erro?.let { RecadoNaTela(it) }
        when {
            // The loading text appears only when there is nothing yet to show; during a reload the
            // current list stays visible instead. An empty list shows the empty state only without
            // an error, so a failed first load shows just the error message.
            carregando && devedores.isEmpty() ->
                Text("Buscando quem está devendo…", color = textoSuave)
            erro == null && devedores.isEmpty() -> TelaVazia(
                Pose.APROVANDO,
                "Ninguém devendo",
                "Quando alguém comprar fiado, aparece aqui.",
            )
        }
        // The total card and the list appear only when at least one customer owes; total is
        // displayed as the bridge formatted it, after the R$ prefix.
        if (devedores.isNotEmpty()) {
            CartaoDeTela(espaco = 2) {
                Text("Total em aberto", color = textoSuave, style = MaterialTheme.typography.labelLarge)
                Text(
                    "R$ $total",
                    fontFamily = fonteMono,
                    fontWeight = FontWeight.Bold,
                    fontSize = 32.sp,
                )
                Text(
                    "${devedores.size.quantosTexto("cliente devendo", "clientes devendo")}",
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            RotuloDeGrupo("Quem deve", Modifier.padding(start = 4.dp, top = 4.dp))
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // Rows are keyed by pessoa_id so each keeps its identity across reloads; the
                // values must be unique within the list, because LazyColumn rejects duplicate
                // keys.
                items(devedores, key = { it.getString("pessoa_id") }) { d ->
                    LinhaDevedor(d) {
                        selecionada = d.getString("pessoa_id")
                        nomeSel = d.getString("nome")
                        // The previous success message is cleared so it does not show again when
                        // the user comes back from this customer.
                        aviso = null
                    }
                }
            }
        }
    }
}

/**
 * Detail view for one customer: loads the open titles, shows the total owed, and opens a number
 * panel to receive a full or partial amount with a chosen payment method.
 */
@Composable
private fun DetalheFiado(
    pessoaId: String,
    nome: String,
    aoVoltar: () -> Unit,
    aoReceber: (quitadas: Int, afetadas: Int) -> Unit,
) {
    // detalhe stays null both while loading and after a failed fetch; erro tells the two states
    // apart.
    var detalhe by remember { mutableStateOf<JSONObject?>(null) }
    var formaId by remember { mutableStateOf("") }
    var erro by remember { mutableStateOf<String?>(null) }
    var recebendo by remember { mutableStateOf(false) }

    // Keyed by pessoaId, so only a different customer triggers a new fetch. If the fetch fails,
    // detalhe stays null and the Receber button never appears.
    LaunchedEffect(pessoaId) {
        try {
            val json = ponte("fiado_detalhe", pessoaId)
            detalhe = json
            // A primeira forma de pagamento já vem selecionada.
            formaId = json.getJSONArray("formas").objetos().firstOrNull()?.getString("id") ?: ""
        } catch (e: Exception) {
            erro = textoDeFalha(e)
        }
    }

    val d = detalhe
    // The panel opens only after the detail has loaded and Receber was tapped; it is composed
    // before the Column below, which is still drawn.
    if (recebendo && d != null) {
        PainelNumero(
            titulo = "Receber de $nome",
            modo = ModoNumero.DINHEIRO,
            aoFechar = { recebendo = false },
            aoConfirmar = { valor ->
                when {
                    // formaId is blank only when the detail lists no payment methods, because the
                    // first method is preselected after loading.
                    formaId.isBlank() -> "Escolha a forma de pagamento."
                    else -> {
                        // valor goes to the bridge as the panel hands it over, together with the
                        // formaId selected at the moment of confirming.
                        val r = ponte("fiado_receber", pessoaId, valor, formaId)
                        if (r.getBoolean("ok")) {
                            // optInt yields 0 for a missing field, so a reply without counts ends
                            // up as the plain "Recebido." message.
                            aoReceber(r.optInt("quitadas"), r.optInt("afetadas"))
                            null
                        } else {
                            r.getString("erro")
                        }
                    }
                }
            },
            valorInicial = d.getString("total"),
            rotuloBotao = "Receber",
            conteudo = {
                Text(
                    "Forma de pagamento",
                    color = textoSuave,
                    style = MaterialTheme.typography.labelLarge,
                )
                FlowRow(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    // Chips are rebuilt from the detail on each composition; tapping one only
                    // updates formaId, which the confirm lambda reads when it runs.
                    for (f in d.getJSONArray("formas").objetos()) {
                        FilterChip(
                            selected = formaId == f.getString("id"),
                            onClick = { formaId = f.getString("id") },
                            label = { Text(f.getString("descricao")) },
                            modifier = Modifier.height(48.dp),
                        )
                    }
                }
            },
        )
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TopoDaTela(
            titulo = nome,
            subtitulo = d?.let { "${it.getJSONArray("titulos").length().quantosTexto("título em aberto", "títulos em aberto")}" } ?: "Fiado",
            aoVoltar = { if (!recebendo) aoVoltar() },
        )
        erro?.let { RecadoNaTela(it) }
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            when {
                // Sem detalhe e sem erro é só "carregando".
                d == null && erro == null ->
                    Text("Buscando os títulos…", color = textoSuave)
            }
            d?.let {
                // comEncargos compares the formatted text with "0,00", so any other value, such as
                // "12,50", switches the label to "Total com encargos" and adds the
                // balance-plus-charges line.
                val comEncargos = it.getString("encargos") != "0,00"
                CartaoDeTela(espaco = 2) {
                    Text(
                        if (comEncargos) "Total com encargos" else "Deve",
                        color = textoSuave,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Text(
                        "R$ ${it.getString("total")}",
                        color = perigo,
                        fontFamily = fonteMono,
                        fontWeight = FontWeight.Bold,
                        fontSize = 32.sp,
                    )
                    if (comEncargos) {
                        Text(
                            "Fiado R$ ${it.getString("saldo")} · encargos R$ ${it.getString("encargos")}",
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                val titulos = it.getJSONArray("titulos").objetos()
                CartaoDeTela(espaco = 0) {
                    Text(
                        "Títulos em aberto",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.padding(bottom = 6.dp),
                    )
                    // A divider goes only between rows, so three titles get two dividers and none
                    // sits above the first.
                    titulos.forEachIndexed { i, t ->
                        if (i > 0) HorizontalDivider(color = borda)
                        LinhaTitulo(t)
                    }
                }
            }
        }
        d?.let {
            // The Receber button exists only after a successful load and stays disabled while the
            // panel is open, so it cannot open the panel twice.
            Button(
                onClick = { recebendo = true },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                enabled = !recebendo,
            ) { Text("Receber") }
        }
    }
}

/**
 * One tappable debtor row: an initial in a circle, the name, a summary line and the balance owed.
 */
@Composable
private fun LinhaDevedor(devedor: JSONObject, aoTocar: () -> Unit) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
    ) {
        Row(
            modifier = Modifier
                .clickable(role = Role.Button, onClick = aoTocar)
                .padding(start = 14.dp, top = 12.dp, end = 8.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val nome = devedor.getString("nome")
            Box(
                modifier = Modifier
                    .size(40.dp)
                    .clip(CircleShape)
                    .background(azulFundo),
                contentAlignment = Alignment.Center,
            ) {
                // The avatar letter is the first character of the trimmed name, uppercased; a
                // blank name leaves the circle empty.
                Text(
                    nome.trim().take(1).uppercase(),
                    color = azulEscuro,
                    style = MaterialTheme.typography.titleMedium,
                )
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(nome, maxLines = 1, overflow = TextOverflow.Ellipsis, style = MaterialTheme.typography.titleMedium)
                // listOfNotNull drops the phone when it is blank, so the joined line never ends
                // with a dangling " · " separator.
                Text(
                    listOfNotNull(
                        devedor.getInt("titulos").quantosTexto("título", "títulos"),
                        "desde ${devedor.getString("mais_antigo")}",
                        devedor.getString("telefone").ifBlank { null },
                    ).joinToString(" · "),
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            Spacer(Modifier.width(8.dp))
            Text(
                "R$ ${devedor.getString("saldo")}",
                fontFamily = fonteMono,
                fontWeight = FontWeight.Bold,
                fontSize = 17.sp,
            )
            // The chevron is decorative, with no content description; the row's Role.Button
            // carries the tap semantics.
            Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = textoSuave)
        }
    }
}

/**
 * One open title: description, due date, an overdue badge when applicable, and the remaining
 * balance on the right.
 */
@Composable
private fun LinhaTitulo(titulo: JSONObject) {
    // atraso is read only when vencida is true, so the bridge need not send it for titles that are
    // not overdue.
    val vencida = titulo.getBoolean("vencida")
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(titulo.getString("descricao"), style = MaterialTheme.typography.bodyLarge)
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Vence ${titulo.getString("vencimento")}", style = MaterialTheme.typography.bodySmall)
                if (vencida) {
                    Spacer(Modifier.width(8.dp))
                    SeloColorido(
                        "${titulo.getInt("atraso").quantosTexto("dia", "dias")} de atraso",
                        perigo,
                        perigoFundo,
                    )
                }
            }
        }
        Spacer(Modifier.width(12.dp))
        Text("R$ ${titulo.getString("saldo")}", fontFamily = fonteMono, fontWeight = FontWeight.SemiBold, fontSize = 15.sp)
    }
}

/**
 * Builds the receipt message from the counts. abatidas is the number of titles that were reduced
 * but not settled. Example: quitadas 2 and afetadas 3 give abatidas 1 and "Recebido. 2 títulos
 * quitados e 1 título com abatimento."; quitadas 0 and afetadas 2 give "Recebido; abatido em 2
 * títulos."; both 0 give "Recebido."
 */
private fun mensagemRecebimento(quitadas: Int, afetadas: Int): String {
    // Only exactly 1 takes the singular form; 0 and every other count use "títulos".
    fun titulos(n: Int): String = if (n == 1) "1 título" else "$n títulos"
    val abatidas = afetadas - quitadas
    return when {
        quitadas > 0 && abatidas > 0 ->
            "Recebido. ${titulos(quitadas)} ${if (quitadas == 1) "quitado" else "quitados"}" +
                " e ${titulos(abatidas)} com abatimento."
        quitadas > 0 ->
            "Recebido. ${titulos(quitadas)} ${if (quitadas == 1) "quitado" else "quitados"}."
        afetadas > 0 ->
            "Recebido; abatido em ${titulos(afetadas)}."
        else -> "Recebido."
    }
}
