/*
 * Lists the store's online orders and moves each one through its steps with ponte calls.
 * TelaPedidos owns the shared state as MutableState holders and hands them down, so agir and
 * whatsapp can change them from coroutines. That state covers the list, a load error, per-order
 * errors keyed by id, one busy flag, success and warning notes, a reload counter, and the order
 * each dialog is open for. Both agir and whatsapp refuse to start while ocupado is set, so only
 * one order action runs at a time. Receiving and cancelling go through a dialog, whose confirm
 * clears the dialog state before calling agir.
 */
package br.com.taltevia.balcao

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilterChip
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// Pedidos do site: aceitar, preparar, entregar, receber e cancelar.
//
// Cada ação de um cartão chama a ponte e recarrega a lista; o erro de um pedido
// aparece no cartão dele.

// Como o cliente pagou na entrega (o id vai para pedidos_receber).
private val FORMAS_NA_ENTREGA =
    listOf("dinheiro" to "Dinheiro", "debito" to "Débito", "credito" to "Crédito", "pix" to "Pix")

/**
 * A reload keeps the old list visible, and every card action goes through agir or whatsapp with
 * the id of that card's order.
 */
@Composable
fun TelaPedidos(aoVoltar: () -> Unit) {
    BackHandler(onBack = aoVoltar)
    val escopo = rememberCoroutineScope()
    val contexto = LocalContext.current

    // Nula enquanto a primeira leitura não chegou.
    val pedidos = remember { mutableStateOf<List<JSONObject>?>(null) }
    val falha = remember { mutableStateOf<String?>(null) }
    // Per-order error texts keyed by order id; a later success for that id removes its entry.
    val erros = remember { mutableStateOf<Map<String, String>>(emptyMap()) }
    // One busy flag for the whole screen: while any action runs, the buttons on every card are
    // disabled.
    val ocupado = remember { mutableStateOf(false) }
    // sucesso holds the last action's message and aviso an exception's text; agir clears both when
    // a new action starts.
    val sucesso = remember { mutableStateOf<String?>(null) }
    val aviso = remember { mutableStateOf<String?>(null) }
    val recarregar = remember { mutableIntStateOf(0) }
    // The order whose receive dialog is open, where null means closed; cancelando does the same
    // for the cancel dialog.
    val recebendo = remember { mutableStateOf<JSONObject?>(null) }
    val cancelando = remember { mutableStateOf<JSONObject?>(null) }

    // Refaz a leitura sempre que `recarregar` muda; a lista antiga fica na tela enquanto isso.
    LaunchedEffect(recarregar.intValue) {
        // A failed reload leaves pedidos untouched, so the error and the retry button appear above
        // the previous cards.
        falha.value = null
        try {
            pedidos.value = ponte("pedidos_lista").getJSONArray("pedidos").objetos()
        } catch (e: CancellationException) {
            // Rethrown so that a read cancelled by another reload tap is not reported as a
            // failure.
            throw e
        } catch (e: Exception) {
            falha.value = textoDeFalha(e)
        }
    }

    // Confirming first closes the dialog. agir then sends the order id, the chosen payment code
    // and the order's total text to pedidos_receber.
    recebendo.value?.let { pedido ->
        DialogoReceberPedido(pedido, aoFechar = { recebendo.value = null }) { forma ->
            recebendo.value = null
            val id = pedido.getString("id")
            agir(escopo, ocupado, erros, sucesso, aviso, recarregar, id, {
                ponte("pedidos_receber", id, forma, pedido.optString("total"))
            })
        }
    }
    // Cancelling sends the trimmed reason, which the dialog only lets through when it is not
    // blank.
    cancelando.value?.let { pedido ->
        DialogoCancelarPedido(pedido, aoFechar = { cancelando.value = null }) { motivo ->
            cancelando.value = null
            val id = pedido.getString("id")
            agir(escopo, ocupado, erros, sucesso, aviso, recarregar, id, {
                ponte("pedidos_cancelar", id, motivo)
            })
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        val lista = pedidos.value
        // The subtitle counts orders only once a list exists. Both the refresh icon and the retry
        // button bump recarregar, which reruns the loading effect.
        TopoDaTela(
            titulo = "Pedidos do site",
            aoVoltar = aoVoltar,
            subtitulo = lista?.let { quantosTexto(it.size, "pedido", "pedidos") }.orEmpty(),
            acao = {
                IconButton(
                    onClick = { recarregar.intValue++ },
                    content = ComposableSingletonsPedidosKt.iconeAtualizar,
                )
            },
        )

        sucesso.value?.let { RecadoNaTela(it, TipoRecado.SUCESSO) }
        aviso.value?.let { RecadoNaTela(it) }
        falha.value?.let {
            RecadoNaTela(it)
            OutlinedButton(
                onClick = { recarregar.intValue++ },
                modifier = Modifier.fillMaxWidth(),
                content = ComposableSingletonsPedidosKt.textoTentarDeNovo,
            )
        }

        // A null list with no error means the first read is still running; a null list with an
        // error shows only the error and the retry button.
        if (lista == null) {
            if (falha.value == null) Text("Buscando os pedidos…", color = TextoSuave)
        } else if (lista.isEmpty()) {
            TelaVazia(
                pose = Pose.APROVANDO,
                titulo = "Nenhum pedido agora",
                texto = "Os pedidos feitos no site da loja aparecem aqui.",
            )
        } else {
            // The item content gets the list together with every shared holder and both dialog
            // states.
            val conteudo = TelaPedidosItemContent(
                lista, escopo, contexto, erros, ocupado, sucesso, aviso, recarregar, recebendo, cancelando,
            )
            LazyColumn(
                modifier = Modifier.fillMaxWidth().weight(1f),
                verticalArrangement = Arrangement.spacedBy(8.dp),
                contentPadding = PaddingValues(bottom = 16.dp),
            ) {
                // Each order needs a unique "id": it is the list key.
                items(lista.size, key = { lista[it].getString("id") }) { conteudo(this, it) }
            }
        }
    }
}

/**
 * Roda uma ação de um pedido: ocupa a tela, chama a ponte e, se deu certo, mostra
 * a mensagem e recarrega a lista; se não, o erro fica no cartão do pedido.
 */
internal fun agir(
    scope: CoroutineScope,
    ocupado: MutableState<Boolean>,
    erros: MutableState<Map<String, String>>,
    sucesso: MutableState<String?>,
    aviso: MutableState<String?>,
    recarregar: MutableIntState,
    id: String,
    chamada: suspend () -> JSONObject,
    mensagem: (JSONObject) -> String = { it.optString("mensagem", "Pedido atualizado.") },
) {
    // A second tap before recomposition disables the buttons returns here.
    if (ocupado.value) return
    ocupado.value = true
    // Both notes are cleared at the start, so only the outcome of this action shows.
    sucesso.value = null
    aviso.value = null
    scope.launch {
        try {
            val r = chamada()
            // optBoolean reads a missing ok as false, so such a reply counts as a refusal.
            if (r.optBoolean("ok")) {
                sucesso.value = mensagem(r)
                // Success removes any earlier error for this id and bumps recarregar, so the list
                // is read again with the new state.
                erros.value = erros.value - id
                recarregar.intValue++
            } else {
                // A refusal is stored under the order id, replacing that order's previous message,
                // and the list is not reloaded.
                erros.value = erros.value + (id to r.optString("erro"))
            }
        } catch (e: Exception) {
            // An exception goes to the screen-wide aviso, not to the order's card.
            aviso.value = textoDeFalha(e)
        } finally {
            // Cleared in finally, so the buttons come back after success, refusal or exception
            // alike.
            ocupado.value = false
        }
    }
}

/** Pede à ponte o link do WhatsApp do cliente e abre; o erro fica no cartão. */
internal fun whatsapp(
    scope: CoroutineScope,
    ocupado: MutableState<Boolean>,
    erros: MutableState<Map<String, String>>,
    contexto: Context,
    id: String,
) {
    // Shares the busy flag with agir: it cannot start while an order action runs, and it blocks
    // order actions while it fetches the link.
    if (ocupado.value) return
    ocupado.value = true
    scope.launch {
        try {
            val r = ponte("pedidos_whatsapp", id)
            if (r.optBoolean("ok")) {
                // The returned url opens with ACTION_VIEW in whichever app handles it; if
                // startActivity throws, for example when no app handles the link, the catch below
                // takes it.
                contexto.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(r.getString("url"))))
            } else {
                erros.value = erros.value + (id to r.optString("erro"))
            }
        } catch (e: Exception) {
            // Unlike in agir, exceptions here land on the order's own card.
            erros.value = erros.value + (id to textoDeFalha(e))
        } finally {
            ocupado.value = false
        }
    }
}

/** Um pedido: cliente, itens, total, pagamento e os botões da etapa em que está. */
@Composable
internal fun CartaoPedido(
    pedido: JSONObject,
    erro: String?,
    ocupado: Boolean,
    aoAceitar: () -> Unit,
    aoConfirmarPix: () -> Unit,
    aoLancarVendaPix: () -> Unit,
    aoAvancar: () -> Unit,
    aoReceber: () -> Unit,
    aoCancelar: () -> Unit,
    aoWhatsapp: () -> Unit,
) {
    // Every field is read with opt calls, so a missing key gives empty text, 0 or false instead of
    // throwing.
    val situacao = pedido.optString("situacao")
    // Any situação other than cancelado counts as active, which gives the blue badge and the
    // action buttons.
    val ativo = situacao != "cancelado"
    val pix = pedido.optString("pagamento") == "pix"
    val largo = Modifier.fillMaxWidth()

    CartaoDeTela(espaco = 8) {
        Row {
            Text(
                "Pedido ${pedido.optInt("numero")} · ${pedido.optString("criado_as")}",
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.weight(1f),
            )
            SeloColorido(
                pedido.optString("situacao_texto"),
                if (ativo) AzulBalcao else Perigo,
                if (ativo) AzulFundo else PerigoFundo,
            )
        }
        Text(pedido.optString("cliente"), fontWeight = FontWeight.SemiBold)
        pedido.optString("telefone").takeIf { it.isNotBlank() }?.let { Text(it, color = TextoSuave) }
        pedido.optString("endereco").takeIf { it.isNotBlank() }?.let { Text(it, color = TextoSuave) }
        pedido.optJSONArray("itens")?.objetos().orEmpty().forEach { item ->
            LinhaValor(
                "${item.optString("quantidade")} × ${item.optString("descricao")}",
                "R$ ${item.optString("total")}",
            )
        }
        LinhaValor(
            "Total",
            "R$ ${pedido.optString("total")}",
            when {
                // The payment note: cash on delivery shows whether recebido is set. For pix, for
                // example, pix_confirmado false gives "Pix · aguardando confirmação", and both
                // flags true give "Pix · venda lançada".
                !pix -> if (pedido.optBoolean("recebido")) "Na entrega · recebido" else "Na entrega"
                !pedido.optBoolean("pix_confirmado") -> "Pix · aguardando confirmação"
                pedido.optBoolean("venda_lancada") -> "Pix · venda lançada"
                else -> "Pix · confirmado"
            },
        )

        erro?.let { RecadoNaTela(it) }

        if (ativo) {
            // A new order offers only the accept button. Later steps show a button labelled with
            // the record's proxima_acao text, and no button when that text is blank.
            if (situacao == "novo") {
                Button(aoAceitar, largo, !ocupado, content = ComposableSingletonsPedidosKt.textoAceitarPedido)
            } else if (pedido.optString("proxima_acao").isNotBlank()) {
                Button(aoAvancar, largo, !ocupado) { Text(pedido.optString("proxima_acao")) }
            }
            // A pix order first needs confirming, then the sale launched; once both flags are set,
            // no pix button remains.
            if (pix && !pedido.optBoolean("pix_confirmado")) {
                OutlinedButton(aoConfirmarPix, largo, !ocupado, content = ComposableSingletonsPedidosKt.textoConfirmarPix)
            } else if (pix && !pedido.optBoolean("venda_lancada")) {
                OutlinedButton(aoLancarVendaPix, largo, !ocupado, content = ComposableSingletonsPedidosKt.textoLancarVendaPix)
            }
            // Cash-on-delivery orders keep the receive button until recebido is true.
            if (!pix && !pedido.optBoolean("recebido")) {
                OutlinedButton(aoReceber, largo, !ocupado, content = ComposableSingletonsPedidosKt.textoReceber)
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The contact button needs a phone number; cancelling is offered only for active
            // orders whose situação is not entregue.
            if (pedido.optString("telefone").isNotBlank()) {
                TextButton(aoWhatsapp, enabled = !ocupado, content = ComposableSingletonsPedidosKt.textoWhatsapp)
            }
            if (ativo && situacao != "entregue") {
                TextButton(aoCancelar, enabled = !ocupado) { Text("Cancelar pedido", color = Perigo) }
            }
        }
    }
}

/** Receber o pedido pago na entrega: escolhe como o cliente pagou e confirma. */
@Composable
private fun DialogoReceberPedido(pedido: JSONObject, aoFechar: () -> Unit, aoConfirmar: (String) -> Unit) {
    // Starts on the first entry, dinheiro. The dialog leaves composition when closed, so each
    // opening starts from it again.
    val forma = remember { mutableStateOf(FORMAS_NA_ENTREGA.first().first) }
    AlertDialog(
        onDismissRequest = aoFechar,
        title = { Text("Receber R$ ${pedido.optString("total")}") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Como o cliente pagou o pedido ${pedido.optInt("numero")}?")
                // The chips work as a single choice: a tap replaces forma, and confirm sends the
                // chosen code, not the name shown.
                FORMAS_NA_ENTREGA.forEach { (codigo, nome) ->
                    FilterChip(
                        selected = forma.value == codigo,
                        onClick = { forma.value = codigo },
                        label = { Text(nome) },
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
            }
        },
        confirmButton = {
            Button(onClick = { aoConfirmar(forma.value) }, content = ComposableSingletonsPedidosKt.textoReceber)
        },
        dismissButton = { TextButton(aoFechar, content = ComposableSingletonsPedidosKt.textoVoltarReceber) },
    )
}

/** Cancelar o pedido, com o motivo que vai para o cliente. */
@Composable
private fun DialogoCancelarPedido(pedido: JSONObject, aoFechar: () -> Unit, aoConfirmar: (String) -> Unit) {
    val motivo = remember { mutableStateOf("") }
    // The reason is cut to 255 characters as it is typed, and confirm stays disabled while the
    // reason is blank.
    AlertDialog(
        onDismissRequest = aoFechar,
        title = { Text("Cancelar o pedido ${pedido.optInt("numero")}?") },
        text = {
            OutlinedTextField(
                value = motivo.value,
                onValueChange = { motivo.value = it.take(255) },
                modifier = Modifier.fillMaxWidth(),
                label = ComposableSingletonsPedidosKt.textoMotivo,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
            )
        },
        confirmButton = {
            Button(
                onClick = { aoConfirmar(motivo.value.trim()) },
                enabled = motivo.value.isNotBlank(),
                colors = ButtonDefaults.buttonColors(containerColor = Perigo, contentColor = Color.White),
            ) { Text("Cancelar pedido") }
        },
        dismissButton = { TextButton(aoFechar, content = ComposableSingletonsPedidosKt.textoVoltarCancelar) },
    )
}
