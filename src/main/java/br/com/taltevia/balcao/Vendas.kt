/*
 * Lists the sales of one day (today or the day before), opens one sale full-screen with its items
 * and details, and lets the operator reprint the receipt or cancel the sale. TelaVendas holds the
 * state. It fetches the list through ponte whenever the chosen day or the reload counter changes,
 * and it swaps the list for DetalheVenda while a sale is selected. DetalheVenda opens
 * DialogoCancelarVenda, which sends the cancellation and repeats it with supervisor credentials if
 * the reply asks for them. A success travels back up as a message and bumps the reload counter, so
 * the list is fetched again. Sales are JSONObjects read with optString and optBoolean, so a
 * missing field shows as empty text or false.
 */
package br.com.taltevia.balcao

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ChevronRight
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

// Vendas do dia e cancelamento de uma venda já concluída.
//
// Cancelar uma venda repõe o estoque, tira o dinheiro do caixa e, se tiver
// NFC-e autorizada, cancela a nota na SEFAZ. Aqui a tela só pede e mostra o
// resultado.
//
// As vendas do dia vêm deste celular e dos outros caixas da loja.

// -----------------------------------------------------------------
// Datas do dia
// -----------------------------------------------------------------

private fun diaIso(diasAtras: Int): String {
    // Calendar.getInstance starts from the current moment in the device's default time zone, so
    // "today" is the local calendar day.
    val calendario = Calendar.getInstance()
    // Adding to DAY_OF_YEAR rolls over month and year boundaries: on 1 January, diasAtras = 1
    // gives 31 December of the previous year.
    calendario.add(Calendar.DAY_OF_YEAR, -diasAtras)
    // The result is the yyyy-MM-dd string that TelaVendas passes to ponte as the day to list.
    return SimpleDateFormat("yyyy-MM-dd", Locale.US).format(calendario.time)
}

// "1.234,50" -> 1234.5
private fun valorDe(texto: String): Double =
    texto.replace(".", "").replace(",", ".").trim().toDoubleOrNull() ?: 0.0

/**
 * Formats a value as Brazilian money with a dot for thousands and a comma for decimals. For
 * example, -1234.5 becomes "-1234.50", then the parts "-1234" and "50", and finally "-1.234,50".
 */
internal fun dinheiroTexto(valor: Double): String {
    // Locale.US fixes the dot as the decimal separator, so splitting on "." separates the integer
    // digits from the two decimals.
    val partes = String.format(Locale.US, "%.2f", valor).split(".")

    // Separa o milhar de trás para frente; o ponto que sobra logo depois do
    // sinal ("-.125") sai.
    val inteira = partes[0].reversed().chunked(3).joinToString(".").reversed().replace("-.", "-")
    // Tracing -125.0: the integer part "-125" reverses to "521-", chunks into "521" and "-", joins
    // to "521.-" and reverses to "-.125". The replace turns that into "-125", so the result is
    // "-125,00".
    return inteira + "," + partes[1]
}

// -----------------------------------------------------------------
// Lista + detalhe
// -----------------------------------------------------------------

@Composable
fun TelaVendas(aoVoltar: () -> Unit) {
    // diasAtras is a key of the LaunchedEffect below, so changing it triggers a new fetch.
    var diasAtras by remember { mutableIntStateOf(0) } // 0 = hoje, 1 = dia anterior
    var vendas by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var carregando by remember { mutableStateOf(true) }
    var falha by remember { mutableStateOf<String?>(null) }
    var mensagem by remember { mutableStateOf<String?>(null) }
    // recarga is only incremented after a cancellation. It restarts the LaunchedEffect when the
    // day has not changed, so the cancelled sale comes back with its new state.
    var recarga by remember { mutableIntStateOf(0) }
    // While this is non-null, the whole list is replaced by DetalheVenda. The list state stays
    // remembered here, so it is still there when the detail closes.
    var vendaSelecionada by remember { mutableStateOf<JSONObject?>(null) }

    // O detalhe da venda é uma tela por cima da lista (não um diálogo): o
    // botão voltar tem que fechar o detalhe, não o app inteiro.
    BackHandler { if (vendaSelecionada != null) vendaSelecionada = null else aoVoltar() }

    // A change to either key cancels the running fetch and starts a new one, so switching days
    // mid-request discards the old day's answer.
    LaunchedEffect(diasAtras, recarga) {
        carregando = true
        try {
            // The reply is expected to carry "ok", plus either a "vendas" array or an "erro" text.
            val resposta = ponte("vendas_do_dia", diaIso(diasAtras))
            if (resposta.optBoolean("ok")) {
                vendas = objetos(resposta.getJSONArray("vendas"))
                falha = null
            } else {
                // A refused request clears the list, so the error banner is not shown above a
                // stale list.
                vendas = emptyList()
                falha = resposta.optString("erro", "Não deu para buscar as vendas.")
            }
        } catch (e: CancellationException) {
            // The cancellation is rethrown so a superseded fetch writes nothing. carregando is
            // then left for the new run, which sets it again itself.
            throw e
        } catch (e: Exception) {
            // An exception keeps the previous list, so a failed reload still shows the earlier
            // sales with the error banner above them.
            falha = textoDeFalha(e)
        }
        carregando = false
    }

    // The state is copied into a local val because a delegated var cannot be smart-cast to
    // non-null.
    val aberta = vendaSelecionada
    if (aberta != null) {
        DetalheVenda(
            venda = aberta,
            aoVoltar = { vendaSelecionada = null },
            aoCancelar = { texto ->
                vendaSelecionada = null
                mensagem = texto
                recarga++
            },
        )
        // The early return keeps the list UI out of composition while the detail is open.
        return
    }

    // Total do dia, sem as canceladas.
    val ativas = vendas.filterNot { it.optBoolean("cancelada") }
    // Totals arrive as Brazilian-formatted text and are parsed back with valorDe. Active totals
    // "10,00" and "1.234,50" sum to 1244.5, which the subtitle shows as "1.244,50". Text that does
    // not parse counts as 0.0.
    val total = ativas.sumOf { valorDe(it.optString("total")) }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TopoDaTela(
            titulo = "Vendas do dia",
            aoVoltar = aoVoltar,
            subtitulo = "${quantosTexto(ativas.size, "venda", "vendas")} · R$ ${dinheiroTexto(total)}",
        )

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Each chip pairs a day offset with its label, and only offsets 0 and 1 are offered.
            listOf(0 to "Hoje", 1 to "Ontem").forEach { (dias, rotulo) ->
                FilterChip(
                    selected = diasAtras == dias,
                    label = { Text(rotulo, style = MaterialTheme.typography.labelLarge) },
                    onClick = {
                        if (diasAtras != dias) {
                            // Emptying the list on a day change keeps the previous day's sales
                            // from showing under the new chip. It also makes the "Buscando" text
                            // appear until the answer arrives. The message is cleared because it
                            // belonged to the other day.
                            vendas = emptyList()
                            mensagem = null
                            diasAtras = dias
                        }
                    },
                    modifier = Modifier.height(48.dp),
                    shape = RoundedCornerShape(24.dp),
                    colors = FilterChipDefaults.filterChipColors(
                        containerColor = Color.White,
                        labelColor = TextoForte,
                        selectedContainerColor = AzulBalcao,
                        selectedLabelColor = Color.White,
                    ),
                    border = FilterChipDefaults.filterChipBorder(
                        enabled = true,
                        selected = diasAtras == dias,
                        borderColor = Borda,
                        selectedBorderColor = AzulBalcao,
                    ),
                )
            }
        }

        // mensagem is the success text from a cancellation. It is cleared when a sale is opened or
        // the day changes.
        mensagem?.let { RecadoNaTela(it, TipoRecado.SUCESSO) }
        falha?.let { RecadoNaTela(it) }

        // The loading text appears only when there is nothing to show. During a reload after a
        // cancellation, the old list stays visible until the new one replaces it.
        if (carregando && vendas.isEmpty()) {
            Text(
                text = "Buscando as vendas…",
                color = TextoSuave,
            )
        } else if (falha == null && vendas.isEmpty()) {
            TelaVazia(
                pose = Pose.APROVANDO,
                titulo = "Nenhuma venda neste dia",
                texto = "As vendas deste celular e dos outros caixas da loja aparecem aqui.",
            )
        }

        // The list is drawn independently of the branches above, so it can appear together with a
        // failure banner.
        if (vendas.isNotEmpty()) {
            LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(bottom = 16.dp),
            ) {
                // The key comes from getString, so every sale needs an "id". Compose also requires
                // keys to be unique within the list.
                items(vendas, key = { it.getString("id") }) { venda ->
                    LinhaVenda(venda) {
                        // Opening a sale clears the earlier success message, so the message does
                        // not linger when the user returns to the list.
                        mensagem = null
                        vendaSelecionada = venda
                    }
                }
            }
        }
    }
}

@Composable
private fun LinhaVenda(venda: JSONObject, aoTocar: () -> Unit) {
    // A cancelled sale keeps its row but is dimmed, shows a badge, and has its total struck
    // through.
    val cancelada = venda.optBoolean("cancelada")

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = Color.White,
    ) {
        // The click target is the padded Row inside the Surface, so the whole card reacts to a
        // tap.
        Row(
            modifier = Modifier
                .clickable(role = Role.Button, onClick = aoTocar)
                .padding(start = 14.dp, top = 12.dp, end = 8.dp, bottom = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "Nº ${venda.optString("numero")}",
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        fontFamily = FonteMono,
                        color = if (cancelada) TextoSuave else TextoForte,
                    )
                    // The time is optional. Without it the row shows only the number.
                    val hora = venda.optString("hora")
                    if (hora.isNotBlank()) {
                        Text(
                            text = "  ·  $hora",
                            style = MaterialTheme.typography.bodyMedium,
                            color = TextoSuave,
                        )
                    }
                    if (cancelada) {
                        Spacer(Modifier.width(8.dp))
                        SeloColorido("Cancelada", Perigo, PerigoFundo)
                    }
                }

                val formas = venda.optString("formas")
                if (formas.isNotBlank()) {
                    Text(
                        text = formas,
                        style = MaterialTheme.typography.bodySmall,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                    )
                }

                // The invoice line is shown only when present, coloured by its status through
                // corDaNota.
                val nota = venda.optString("nota")
                if (nota.isNotBlank()) {
                    Text(
                        text = nota,
                        style = MaterialTheme.typography.labelSmall,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        color = corDaNota(venda.optString("nota_situacao")),
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            // The total is shown exactly as the sale's text holds it and is not reformatted with
            // dinheiroTexto.
            Text(
                text = "R$ ${venda.optString("total")}",
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = FonteMono,
                color = if (cancelada) TextoSuave else TextoForte,
                textDecoration = if (cancelada) TextDecoration.LineThrough else null,
            )
            Icon(Icons.Filled.ChevronRight, contentDescription = null, tint = TextoSuave)
        }
    }
}

/**
 * An empty or unknown status falls to the neutral colour, the same colour used for a sale without
 * a note.
 */
private fun corDaNota(situacao: String): Color = when (situacao) {
    "AUTORIZADA" -> Sucesso
    "PENDENTE", "CONTINGENCIA" -> Alerta
    "REJEITADA", "DENEGADA" -> Perigo
    else -> TextoSuave
}

// -----------------------------------------------------------------
// Detalhe da venda
// -----------------------------------------------------------------

@Composable
private fun DetalheVenda(
    venda: JSONObject,
    aoVoltar: () -> Unit,
    aoCancelar: (String) -> Unit,
) {
    // The flag is read from the JSON passed in, and this screen never refetches it. After a
    // successful cancellation the detail is closed, not updated.
    val cancelada = venda.optBoolean("cancelada")
    var cancelando by remember { mutableStateOf(false) }
    // Reimprimir: the same states and message as the receipt's Imprimir.
    val contexto = LocalContext.current
    val escopo = rememberCoroutineScope()
    // These are kept as MutableState objects, not delegated vars, because the objects themselves
    // are handed to reciboDaVendaFiscal.
    val imprimindo = remember { mutableStateOf(false) }
    val aviso = remember { mutableStateOf<String?>(null) }
    val impresso = remember { mutableStateOf(false) }
    val pedeAtencao = remember { mutableStateOf(false) }

    // The confirmation dialog is drawn over the detail while cancelando is true, and both of its
    // exits reset the flag.
    if (cancelando) {
        DialogoCancelarVenda(
            venda = venda,
            aoFechar = { cancelando = false },
            aoConcluir = { mensagem ->
                cancelando = false
                aoCancelar(mensagem)
            },
        )
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Back in the top bar is ignored while the cancellation dialog is open.
        TopoDaTela(
            titulo = "Venda ${venda.optString("numero")}",
            aoVoltar = { if (!cancelando) aoVoltar() },
            subtitulo = listOf(venda.optString("hora"), if (cancelada) "cancelada" else "concluída")
                .filter { it.isNotBlank() }
                .joinToString(" · "),
        )

        // weight(1f) with scrolling keeps the Reimprimir and Cancelar buttons pinned below the
        // content.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CartaoDeTela(espaco = 2) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        text = "Total",
                        style = MaterialTheme.typography.labelLarge,
                        color = TextoSuave,
                        modifier = Modifier.weight(1f),
                    )
                    if (cancelada) {
                        SeloColorido("Cancelada", Perigo, PerigoFundo)
                    }
                }
                Text(
                    text = "R$ ${venda.optString("total")}",
                    fontSize = 32.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FonteMono,
                    color = if (cancelada) TextoSuave else TextoForte,
                    textDecoration = if (cancelada) TextDecoration.LineThrough else null,
                )
                val formas = venda.optString("formas")
                if (formas.isNotBlank()) {
                    Text(
                        text = formas,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
            }

            // A missing "itens" array becomes an empty list, which shows "Sem itens.".
            val itens = venda.optJSONArray("itens")?.let(::objetos).orEmpty()
            CartaoDeTela(espaco = 0) {
                Text(
                    text = "Itens",
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.padding(bottom = 6.dp),
                )
                if (itens.isEmpty()) {
                    Text(
                        text = "Sem itens.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = TextoSuave,
                    )
                }
                // A divider is drawn before every item except the first, so there are only
                // separators between items.
                itens.forEachIndexed { indice, item ->
                    if (indice > 0) HorizontalDivider(color = Borda)
                    Row(modifier = Modifier.padding(vertical = 10.dp)) {
                        LinhaValor(
                            titulo = item.optString("descricao"),
                            valor = "R$ ${item.optString("total")}",
                            detalhe = "Quantidade ${item.optString("quantidade")}",
                        )
                    }
                }
            }

            CartaoDeTela(espaco = 8) {
                RotuloDeGrupo("Detalhes")
                // Blank fields get placeholders, so a sale without an invoice reads "Sem NFC-e".
                ParChaveValor("Nota", venda.optString("nota").ifBlank { "Sem NFC-e" })
                ParChaveValor("Operador", venda.optString("operador").ifBlank { "—" })
                ParChaveValor("Caixa", venda.optString("terminal").ifBlank { "—" })
            }
        }

        // The banner is green when impresso is true and red otherwise, which covers both the
        // success and the failure messages.
        aviso.value?.let { RecadoNaTela(it, if (impresso.value) TipoRecado.SUCESSO else TipoRecado.ERRO) }
        OutlinedButton(
            onClick = {
                imprimindo.value = true
                escopo.launch {
                    // imprimindo is set before the launch, so a second tap finds the button
                    // disabled. Nothing else in this screen sets it back, which is left to
                    // reciboDaVendaFiscal.
                    reciboDaVendaFiscal(contexto, aviso, impresso, pedeAtencao, imprimindo, venda.getString("id"))
                }
            },
            enabled = !imprimindo.value,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
        ) {
            Text("Reimprimir")
        }

        // Só cancela venda que ainda está de pé.
        if (!cancelada) {
            // Only sales not yet cancelled get this button.
            Button(
                onClick = { cancelando = true },
                enabled = !cancelando,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = Perigo,
                    contentColor = Color.White,
                ),
            ) {
                Text("Cancelar venda")
            }
        }
    }
}

/**
 * Confirmação do cancelamento.
 *
 * Dois estágios em um diálogo só: primeiro pede o motivo; se a ponte responder
 * que precisa de supervisor, pede o usuário e a senha dele na mesma caixa.
 */
@Composable
private fun DialogoCancelarVenda(
    venda: JSONObject,
    aoFechar: () -> Unit,
    aoConcluir: (String) -> Unit,
) {
    // Com nota, o motivo vai para a SEFAZ e precisa ser mais longo.
    val temNota = venda.optString("nota_situacao") in
        setOf("AUTORIZADA", "CONTINGENCIA", "PENDENTE")
    // The required reason length depends on whether the sale has an invoice in one of these
    // statuses. "cliente desistiu" has 16 letters, which passes both limits, while "erro" passes
    // only the 3-letter one.
    val minimo = if (temNota) 15 else 3

    var motivo by remember { mutableStateOf("") }
    var supervisor by remember { mutableStateOf("") }
    var senha by remember { mutableStateOf("") }
    // When true, the dialog switches to the supervisor stage. The typed reason is kept and is sent
    // again with the credentials.
    var pedirSupervisor by remember { mutableStateOf(false) }
    var erro by remember { mutableStateOf<String?>(null) }
    var cancelando by remember { mutableStateOf(false) }
    val escopo = rememberCoroutineScope()

    // The same function confirms both stages, and pedirSupervisor decides which arguments go to
    // ponte.
    fun confirmar() {
        // This guard blocks a double tap from sending the cancellation twice while a request is
        // still running.
        if (cancelando) return
        cancelando = true
        erro = null
        escopo.launch {
            try {
                // The supervisor stage adds the trimmed user name and the password as typed,
                // without trimming.
                val resposta = if (pedirSupervisor) {
                    ponte(
                        "venda_cancelar_concluida",
                        venda.getString("id"),
                        motivo.trim(),
                        supervisor.trim(),
                        senha,
                    )
                } else {
                    ponte("venda_cancelar_concluida", venda.getString("id"), motivo.trim())
                }
                // Three outcomes follow: success, a first request for a supervisor (which switches
                // stage), or an error. A second supervisor refusal falls into the error branch and
                // stays on the credentials stage.
                if (resposta.optBoolean("ok")) {
                    // A success closes the dialog through aoConcluir. DetalheVenda then closes
                    // itself, and TelaVendas shows the message and reloads the list.
                    aoConcluir(resposta.optString("mensagem", "Venda cancelada."))
                } else if (resposta.optBoolean("precisa_supervisor") && !pedirSupervisor) {
                    // Pede o supervisor aqui mesmo.
                    pedirSupervisor = true
                    erro = null
                } else {
                    erro = resposta.optString("erro", "Não deu para cancelar.")
                }
            } catch (e: Exception) {
                // A failure is shown inside the dialog, which stays open so the operator can try
                // again.
                erro = textoDeFalha(e)
            } finally {
                // The busy flag is cleared on every outcome, which re-enables the fields and
                // buttons.
                cancelando = false
            }
        }
    }

    // These properties are rebuilt on each recomposition, so the dialog cannot be dismissed by
    // back or an outside tap while a request is running.
    val protecao = DialogProperties(
        dismissOnBackPress = !cancelando,
        dismissOnClickOutside = !cancelando,
    )

    if (!pedirSupervisor) {
        // The counter and the button check the trimmed length, so surrounding spaces do not count
        // toward the minimum.
        val tamanho = motivo.trim().length
        AlertDialog(
            onDismissRequest = { if (!cancelando) aoFechar() },
            title = { Text("Cancelar a venda ${venda.optString("numero")}?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        text = "O estoque volta e o dinheiro sai do caixa. Se tiver NFC-e autorizada, ela é cancelada na SEFAZ — não tem volta.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // Input is cut to 255 characters, and the supporting row shows the rule next
                    // to the live count.
                    OutlinedTextField(
                        value = motivo,
                        onValueChange = { motivo = it.take(255) },
                        enabled = !cancelando,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Motivo") },
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                        supportingText = {
                            Row(Modifier.fillMaxWidth()) {
                                Text(
                                    text = "Mínimo $minimo" + if (temNota) " letras (vai para a SEFAZ)" else " letras",
                                    modifier = Modifier.weight(1f),
                                )
                                // The count turns green once the trimmed reason reaches the
                                // minimum, which is the same moment the confirm button becomes
                                // enabled.
                                Text(
                                    text = "$tamanho/$minimo",
                                    color = if (tamanho >= minimo) Sucesso else TextoSuave,
                                    fontFamily = FonteMono,
                                )
                            }
                        },
                    )
                    erro?.let { RecadoNaTela(it) }
                }
            },
            confirmButton = {
                Button(
                    onClick = ::confirmar,
                    enabled = !cancelando && tamanho >= minimo,
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Perigo,
                        contentColor = Color.White,
                    ),
                ) { Text(if (cancelando) "Cancelando…" else "Cancelar a venda") }
            },
            dismissButton = {
                TextButton(onClick = aoFechar, enabled = !cancelando) { Text("Cancelar") }
            },
            properties = protecao,
        )
    } else {
        // In this stage, the dismiss button returns to the reason stage and clears the password
        // and error. The supervisor name is kept. An outside tap or back press closes the whole
        // dialog instead.
        AlertDialog(
            onDismissRequest = { if (!cancelando) aoFechar() },
            title = { Text("Autorização do supervisor") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text(
                        text = "Cancelar venda concluída exige um supervisor. Peça para ele digitar o usuário e a senha.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // The button needs a non-blank user name, and the name is trimmed when it is
                    // sent.
                    OutlinedTextField(
                        value = supervisor,
                        onValueChange = { supervisor = it },
                        enabled = !cancelando,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Supervisor") },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Next),
                    )
                    // The password is masked, and any non-empty value enables the button.
                    OutlinedTextField(
                        value = senha,
                        onValueChange = { senha = it },
                        enabled = !cancelando,
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Senha") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(
                            keyboardType = KeyboardType.Password,
                            imeAction = ImeAction.Done,
                        ),
                    )
                    erro?.let { RecadoNaTela(it) }
                }
            },
            confirmButton = {
                Button(
                    onClick = ::confirmar,
                    enabled = !cancelando && supervisor.isNotBlank() && senha.isNotEmpty(),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = Perigo,
                        contentColor = Color.White,
                    ),
                ) { Text(if (cancelando) "Cancelando…" else "Autorizar e cancelar") }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        pedirSupervisor = false
                        senha = ""
                        erro = null
                    },
                    enabled = !cancelando,
                ) { Text("Cancelar") }
            },
            properties = protecao,
        )
    }
}
