/*
 * Runs the counter sale screen in Compose. It keeps the sale state as a JSONObject from ponte and
 * shows one of four views: a start view, the cart, the payment view or the receipt, chosen by
 * situacao's "aberta" flag, pagando and recibo. Sale actions call ponte with an action name and
 * string arguments. A reply carrying "erro" fills the shared aviso text, and any other reply
 * replaces situacao. A trabalhando flag, set before each launch, keeps cart and payment calls from
 * overlapping, and camera scans pass through an unlimited channel that one LaunchedEffect drains
 * one at a time. Dialogs for item removal, client search, cancellation, Pix and the amount panel
 * are layered after the main view and share MutableState holders with the top-level helpers.
 */
package br.com.taltevia.balcao

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.graphics.set
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject

// A tela de vender: começar a venda, bipar, tirar itens, escolher o cliente,
// lançar os pagamentos, concluir e mostrar o recibo.
@Composable
fun TelaVender(aoVoltar: () -> Unit, naAba: Boolean = false, aoAbrirCaixa: (() -> Unit)? = null) {
    // Holds the sale state from the latest successful reply. The holder and the delegated var are
    // both kept because top-level helpers such as chamar and cancelarVenda receive the holder and
    // write it from their coroutines, while the composable body reads the var.
    val situacaoEstado = remember { mutableStateOf<JSONObject?>(null) }
    var situacao by situacaoEstado
    // Set only by the first venda_situacao load. It is shown on the start view and, while situacao
    // is still null, takes the place of the "Carregando…" text.
    var falha by remember { mutableStateOf<String?>(null) }
    // One warning text shared by the start view, cart, payment view, cancel dialog, Pix dialog,
    // scanner and receipt. Most actions clear it before calling and fill it from a reply's "erro"
    // or from a caught exception.
    val avisoEstado = remember { mutableStateOf<String?>(null) }
    var aviso by avisoEstado
    // Once a sale is open, chooses between the cart (false) and the payment view (true). Cobrar
    // sets it, and concluir, cancelarVenda, novaVenda, the payment header and back clear it.
    val pagandoEstado = remember { mutableStateOf(false) }
    var pagando by pagandoEstado
    // Depois de concluída, a venda vira recibo na própria tela.
    val reciboEstado = remember { mutableStateOf<JSONObject?>(null) }
    var recibo by reciboEstado
    val textoCampoEstado = remember { mutableStateOf("") }
    var textoCampo by textoCampoEstado
    // A non-null value opens PainelNumero for that payment form near the end of the body. A form
    // button sets it directly, or the client dialog's callback sets it for a form that needed a
    // client first.
    var formaEscolhida by remember { mutableStateOf<JSONObject?>(null) }
    // A forma que espera o cliente ser escolhido antes de abrir.
    var formaAguardandoCliente by remember { mutableStateOf<JSONObject?>(null) }
    // The id of the form used for the pending Pix. It is saved when venda_pix succeeds so that
    // pagarVenda can post venda_pagar with the same form after the QR was shown.
    val pixFormaIdEstado = remember { mutableStateOf("") }
    var pixFormaId by pixFormaIdEstado
    // Starts as true, so a Pix form first goes through venda_pix and the QR dialog. With the chip
    // turned off, the amount goes straight to venda_pagar.
    var qrNaTela by remember { mutableStateOf(true) }
    // The holder is passed to LinhaDoItem, and a non-null item opens the removal dialog further
    // down.
    val itemSelecionadoEstado = remember { mutableStateOf<JSONObject?>(null) }
    var itemSelecionado by itemSelecionadoEstado
    // Raised by the client row and by forms that need a client. Both of DialogoCliente's callbacks
    // lower it again.
    var mostrarDialogoCliente by remember { mutableStateOf(false) }
    // The holder is passed to cancelarVenda and botaoFecharTela, so either one can close the
    // confirmation dialog.
    val confirmarCancelamentoEstado = remember { mutableStateOf(false) }
    var confirmarCancelamento by confirmarCancelamentoEstado
    // Holds the venda_pix reply. While it is non-null, DialogoPix shows its "payload" and "valor".
    // pagarVenda clears it when venda_pagar succeeds, and "Fechar" clears it without posting.
    val pixEstado = remember { mutableStateOf<JSONObject?>(null) }
    var pix by pixEstado
    // Busy flag shared by chamar, concluir, cancelarVenda, the amount panel's callback and the
    // scan queue. Each of these sets it before starting and clears it in finally, and buttons read
    // it to disable themselves.
    val trabalhandoEstado = remember { mutableStateOf(false) }
    var trabalhando by trabalhandoEstado
    // While true, LeitorDeCodigo is composed; its close callback lowers this flag.
    var leitorAberto by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // As leituras da câmera entram numa fila e vão ao carrinho uma de cada vez.
    val filaDeLeituras = remember { Channel<String>(Channel.UNLIMITED) }
    // Counts scans accepted by onCodigoLido that the queue loop has not finished yet. It rises on
    // each read and falls in the loop's finally, so it is back to zero only when the queue is
    // drained.
    val leiturasNaFilaEstado = remember { mutableIntStateOf(0) }
    var leiturasNaFila by leiturasNaFilaEstado

    // Shared wrapper for bridge calls that return the sale state. A reply with "erro" only fills
    // aviso and keeps the previous situacao. depois runs only when the reply has no "erro", so
    // callers put their closing steps there, such as clearing the field or closing a dialog.
    // trabalhando is reset in finally even when ponte throws, and a tap while a call runs is
    // dropped (the top-level chamar below).
    fun chamar(acao: String, vararg args: String, depois: (JSONObject) -> Unit = {}) {
        chamar(scope, trabalhandoEstado, avisoEstado, situacaoEstado, acao, *args, aoMudar = depois)
    }

    // During payment, back returns to the cart, except while a call runs (as the payment header's
    // back). With a receipt shown, or outside payment, it calls aoVoltar.
    BackHandler {
        if (!(pagando && trabalhando)) onVoltar(aoVoltar, reciboEstado, pagandoEstado)
    }

    // Pedir a situação: só uma vez, ao chegar.
    LaunchedEffect(Unit) {
        try {
            // A reply with "erro" or a thrown exception goes to falha, not aviso. situacao then
            // stays null, so the start view shows that text instead of "Carregando…".
            val resposta = ponte("venda_situacao")
            if (resposta.has("erro")) falha = resposta.getString("erro") else situacao = resposta
        } catch (erro: Exception) {
            falha = textoDeFalha(erro)
        }
    }

    // Keyed on the remembered channel, so the loop starts once and runs while this composable
    // stays in composition. It takes one code per iteration, in arrival order.
    LaunchedEffect(filaDeLeituras) {
        for (leitura in filaDeLeituras) {
            // Espera a operação em andamento terminar antes de mandar a próxima.
            while (trabalhando) {
                // Suspends until trabalhando turns false. The surrounding while re-reads the flag,
                // so the scan proceeds only if no other call took the flag before this coroutine
                // resumed.
                snapshotFlow { trabalhando }.first { !it }
            }
            // Taking the flag here makes other actions return at their busy checks while the scan
            // is being posted.
            trabalhando = true
            try {
                // Each scan adds quantity "1", so scanning the same code three times sends three
                // separate venda_adicionar calls.
                val resposta = ponte("venda_adicionar", leitura, "1")
                if (resposta.has("erro")) aviso = resposta.getString("erro")
                else situacao = resposta
            } catch (erro: Exception) {
                aviso = textoDeFalha(erro)
            } finally {
                trabalhando = false
                // Runs on success, on erro and on exception alike, so the counter keeps matching
                // the codes still waiting.
                leiturasNaFila--
            }
        }
    }

    // The current aviso is passed to the scanner, so a failed scan can be seen without closing it.
    if (leitorAberto) {
        LeitorDeCodigo(
            "Bipar no carrinho",
            false,
            { codigo -> onCodigoLido(filaDeLeituras, leiturasNaFilaEstado, avisoEstado, codigo) },
            { leitorAberto = false },
            aviso,
        )
    }

    // Returns early: while a receipt exists, none of the cart, payment or dialog code below is
    // composed.
    val reciboAtual = recibo
    if (reciboAtual != null) {
        // The receipt stays until venda_iniciar succeeds, so a failed "Nova venda" shows its aviso
        // here instead of the concluded sale as an open cart.
        ReciboDaVenda(reciboAtual, trabalhando, aviso) {
            novaVenda(reciboEstado, pagandoEstado, textoCampoEstado, scope, trabalhandoEstado, avisoEstado, situacaoEstado)
        }
        return
    }

    val situacaoAtual = situacao
    // Three start-view cases. situacao null means loading or failed. caixa_aberto false means the
    // register is closed. Otherwise the register is open with no open sale, and the button posts
    // venda_iniciar. For example, {"aberta": false, "caixa_aberto": true} shows "Pronto para
    // vender".
    if (situacaoAtual == null || !situacaoAtual.getBoolean("aberta")) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // In a tab the title is plain text; otherwise TopoDaTela gets aoVoltar as its back
            // action.
            if (naAba) {
                Text("Vender", style = MaterialTheme.typography.headlineMedium)
            } else {
                TopoDaTela("Vender", aoVoltar)
            }
            falha?.let { RecadoNaTela(it) }
            aviso?.let { RecadoNaTela(it, TipoRecado.ALERTA) }
            if (situacaoAtual == null) {
                if (falha == null) {
                    Text("Carregando…", color = TextoSuave)
                }
            } else if (!situacaoAtual.getBoolean("caixa_aberto")) {
                // The action label and callback are passed only when aoAbrirCaixa is provided;
                // otherwise both are null.
                TelaVazia(
                    Pose.EXPLICANDO, "Caixa fechado",
                    "Abra o caixa antes de vender.",
                    rotuloAcao = if (aoAbrirCaixa != null) "Abrir o caixa" else null,
                    aoAgir = aoAbrirCaixa,
                )
            } else {
                TelaVazia(
                    Pose.ACENANDO, "Pronto para vender",
                    "Comece a venda e bipe os produtos.",
                    rotuloAcao = if (trabalhando) "Começando…" else "Começar venda",
                    aoAgir = {
                        if (!trabalhando) {
                            // The venda_iniciar reply replaces situacao, and once it carries
                            // aberta true the next composition shows the cart.
                            chamar("venda_iniciar")
                        }
                    },
                )
            }
        }
        return
    }

    if (!pagando) {
        // Items come from situacao's "itens" array as a list of objects. Each item's sequencia
        // serves as the lazy list key and as the argument of venda_remover.
        val itens = situacaoAtual.getJSONArray("itens").objetos()
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Column(modifier = Modifier.weight(1f)) {
                    Text("Vender", style = MaterialTheme.typography.headlineMedium)
                    if (itens.isNotEmpty()) {
                        Text(
                            quantosTexto(itens.size, "item no carrinho", "itens no carrinho"),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Only opens the confirmation. aviso is cleared first, so the dialog shows only an
                // erro from its own cancel attempt.
                TextButton(
                    onClick = {
                        aviso = null
                        confirmarCancelamento = true
                    },
                    modifier = Modifier.height(48.dp),
                    colors = ButtonDefaults.textButtonColors(contentColor = Perigo),
                ) { Text("Cancelar") }
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = textoCampo,
                    onValueChange = { textoCampo = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Código ou nome") },
                    trailingIcon = {
                        IconButton(onClick = { leitorAberto = true }) {
                            Icon(Icons.Filled.Search, contentDescription = "Bipar com a câmera")
                        }
                    },
                    singleLine = true,
                    shape = RoundedCornerShape(14.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color.White,
                        unfocusedContainerColor = Color.White,
                        unfocusedBorderColor = Borda,
                    ),
                )
                Button(
                    onClick = {
                        chamar("venda_adicionar", textoCampo.trim(), "1") { textoCampo = "" }
                    },
                    modifier = Modifier.height(56.dp),
                    enabled = !trabalhando && textoCampo.isNotBlank(),
                    shape = RoundedCornerShape(14.dp),
                    contentPadding = PaddingValues(horizontal = 16.dp),
                ) { Text("Adicionar") }
            }
            // The Gelada/Natural chips appear only when the sale reports gelada_ligada. Each chip
            // posts venda_gelada only when it is not already selected, with "1" for gelada and "0"
            // for natural, so tapping the selected chip sends nothing.
            if (situacaoAtual.optBoolean("gelada_ligada")) {
                val gelada = situacaoAtual.optBoolean("gelada")
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    FilterChip(
                        selected = gelada,
                        onClick = { if (!gelada) chamar("venda_gelada", "1") },
                        label = { Text("Gelada") },
                        modifier = Modifier.height(48.dp),
                        enabled = !trabalhando,
                    )
                    FilterChip(
                        selected = !gelada,
                        onClick = { if (gelada) chamar("venda_gelada", "0") },
                        label = { Text("Natural") },
                        modifier = Modifier.height(48.dp),
                        enabled = !trabalhando,
                    )
                    Text("vale para os próximos itens", style = MaterialTheme.typography.bodySmall)
                }
            }
            // Cart warnings appear above the list, such as an erro from venda_adicionar or from a
            // queued scan.
            aviso?.let { RecadoNaTela(it) }
            if (itens.isEmpty()) {
                Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    TelaVazia(
                        Pose.APONTANDO, "Bipe ou digite o produto",
                        "Use a câmera ou o código para começar.",
                        rotuloAcao = "Bipar com a câmera",
                        aoAgir = { leitorAberto = true },
                    )
                }
            } else {
                Surface(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    shape = RoundedCornerShape(16.dp),
                    color = Color.White,
                ) {
                    LazyColumn(modifier = Modifier.fillMaxWidth()) {
                        // Keys must be unique within the list, since Compose lazy lists fail on
                        // duplicate keys, so each item's sequencia must differ.
                        items(itens.size, key = { itens[it].getInt("sequencia") }) { index ->
                            LinhaDoItem(itens, itemSelecionadoEstado, index)
                        }
                    }
                }
            }
            CartaoDeTela(espaco = 10) {
                // A blank cliente means the sale has no client, and the icon tint, text and action
                // label follow that. For example, "" shows "Sem cliente" and "Escolher".
                val cliente = situacaoAtual.getString("cliente")
                Row(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .clickable(role = Role.Button) { mostrarDialogoCliente = true }
                        .heightIn(min = 48.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Filled.Person,
                        contentDescription = null,
                        tint = if (cliente.isBlank()) TextoSuave else AzulBalcao,
                    )
                    Spacer(Modifier.width(10.dp))
                    Text(
                        cliente.ifBlank { "Sem cliente" },
                        modifier = Modifier.weight(1f),
                        color = if (cliente.isBlank()) TextoSuave else TextoForte,
                        overflow = TextOverflow.Ellipsis,
                        maxLines = 1,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                    Text(
                        if (cliente.isBlank()) "Escolher" else "Trocar",
                        color = AzulBalcao,
                        style = MaterialTheme.typography.labelLarge,
                    )
                }
                HorizontalDivider(color = Borda)
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text("Total", color = TextoSuave, style = MaterialTheme.typography.labelLarge)
                        Text(
                            "R$ " + situacaoAtual.getString("total"),
                            color = textoForte,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FonteMono,
                            maxLines = 1,
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    // Switches to the payment view locally, with no server call; the button is
                    // disabled while the cart is empty.
                    Button(
                        onClick = {
                            aviso = null
                            pagando = true
                        },
                        modifier = Modifier.height(56.dp),
                        enabled = itens.isNotEmpty(),
                        contentPadding = PaddingValues(horizontal = 28.dp),
                    ) { Text("Cobrar") }
                }
            }
        }
    } else {
        val falta = situacaoAtual.getString("falta")
        // Amounts arrive as formatted strings with a decimal comma, and "all paid" is a plain text
        // match against "0,00". A falta of "12,50" keeps the label "Falta" and Concluir disabled,
        // while "0,00" enables it.
        val tudoPago = falta == "0,00"
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            val cliente = situacaoAtual.getString("cliente").takeUnless { it.isBlank() }
            // The header back leaves payment only while no call runs. When a client is set, the
            // subtitle appends " · " and the client name after the total.
            TopoDaTela(
                "Pagamento",
                { if (!trabalhando) pagando = false },
                "Total R$ " + situacaoAtual.getString("total") + (cliente?.let { " · $it" } ?: ""),
            )
            Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                CartaoDeTela(espaco = 4) {
                    Text(
                        if (tudoPago) "Tudo pago" else "Falta",
                        color = TextoSuave,
                        style = MaterialTheme.typography.labelLarge,
                    )
                    Text(
                        "R$ " + falta,
                        color = if (tudoPago) Sucesso else AzulBalcao,
                        fontSize = 36.sp,
                        fontWeight = FontWeight.Bold,
                        fontFamily = FonteMono,
                    )
                    // The line "Pago R$ x de R$ y" appears only when pago differs from "0,00".
                    if (situacaoAtual.getString("pago") != "0,00") {
                        Text(
                            "Pago R$ " + situacaoAtual.getString("pago") + " de R$ " + situacaoAtual.getString("total"),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // The change row appears only when the reported troco is not "0,00".
                if (situacaoAtual.getString("troco") != "0,00") {
                    Row(
                        modifier = Modifier.fillMaxWidth()
                            .clip(RoundedCornerShape(16.dp))
                            .background(SucessoFundo)
                            .padding(horizontal = 16.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            "Troco",
                            modifier = Modifier.weight(1f),
                            color = Sucesso,
                            style = MaterialTheme.typography.titleMedium,
                        )
                        Text(
                            "R$ " + situacaoAtual.getString("troco"),
                            color = Sucesso,
                            fontSize = 28.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FonteMono,
                        )
                    }
                }
                // Each launched payment can be reversed with venda_estornar using its sequencia.
                // The reply replaces situacao, so falta, pago and troco are refreshed from the
                // server.
                val pagamentos = situacaoAtual.getJSONArray("pagamentos").objetos()
                if (pagamentos.isNotEmpty()) {
                    CartaoDeTela(espaco = 8) {
                        for (pagamento in pagamentos) {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Text(pagamento.getString("descricao"), modifier = Modifier.weight(1f))
                                Text("R$ " + pagamento.getString("valor"), fontFamily = FonteMono)
                                TextButton(
                                    onClick = {
                                        chamar("venda_estornar", pagamento.getInt("sequencia").toString())
                                    },
                                    enabled = !trabalhando,
                                ) { Text("Tirar") }
                            }
                        }
                    }
                }
                // The forms offered are read from the sale state's "formas" array on every
                // composition, so a new situacao can change them.
                val formas = situacaoAtual.getJSONArray("formas").objetos()
                RotuloDeGrupo(
                    if (tudoPago) "Lançar mais um pagamento" else "Como o cliente vai pagar?",
                    Modifier.padding(start = 4.dp, top = 4.dp),
                )
                // Forms are laid out two per row. With five forms the rows hold 2, 2 and 1, and
                // the lone last button gets a weighted Spacer so it keeps half the width.
                for (par in formas.chunked(2)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        for (forma in par) {
                            OutlinedButton(
                                onClick = {
                                    if (!trabalhando) {
                                        aviso = null
                                        // A form flagged exige_cliente on a sale with no client is
                                        // parked in formaAguardandoCliente and the client dialog
                                        // opens. Once a client is chosen, the dialog's callback
                                        // opens the amount panel for that form.
                                        if (forma.optBoolean("exige_cliente") &&
                                            situacaoAtual.getString("cliente").isBlank()
                                        ) {
                                            formaAguardandoCliente = forma
                                            mostrarDialogoCliente = true
                                        } else {
                                            formaEscolhida = forma
                                        }
                                    }
                                },
                                modifier = Modifier.weight(1f).height(56.dp),
                                enabled = !trabalhando,
                                shape = RoundedCornerShape(14.dp),
                                colors = ButtonDefaults.outlinedButtonColors(
                                    containerColor = Color.White,
                                    contentColor = TextoForte,
                                ),
                            ) {
                                Text(
                                    forma.getString("descricao"),
                                    overflow = TextOverflow.Ellipsis,
                                    maxLines = 1,
                                )
                            }
                        }
                        if (par.size == 1) {
                            Spacer(Modifier.weight(1f))
                        }
                    }
                }
            }
            // Payment-view warnings, such as a refused venda_estornar or venda_concluir, appear
            // just above the Concluir button.
            aviso?.let { RecadoNaTela(it) }
            // Enabled only when nothing is running and falta is "0,00". On success, concluir moves
            // the screen to the receipt.
            Button(
                onClick = { concluir(scope, trabalhandoEstado, avisoEstado, reciboEstado, pagandoEstado) },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                enabled = !trabalhando && tudoPago,
            ) { Text(if (trabalhando) "Concluindo…" else "Concluir venda") }
        }
    }

    val forma = formaEscolhida
    if (forma != null) {
        val formaId = forma.getString("id")
        // Pix is detected by description text, ignoring case, so any form whose descricao contains
        // "pix" counts. With the chip off (mostrarQr false), a Pix form posts venda_pagar like any
        // other form.
        val ehPix = forma.getString("descricao").contains("PIX", ignoreCase = true)
        val mostrarQr = ehPix && qrNaTela
        // The hint is chosen in order: already paid; then a cash form (descricao containing
        // "dinheiro") with the change note; then just the remaining amount.
        val dica = if (situacaoAtual.getString("falta") == "0,00") {
            "A venda já está paga."
        } else if (forma.getString("descricao").contains("dinheiro", ignoreCase = true)) {
            "Falta R$ " + situacaoAtual.getString("falta") +
                ". Digite o que o cliente entregou; o troco sai sozinho."
        } else {
            "Falta R$ " + situacaoAtual.getString("falta") + "."
        }
        PainelNumero(
            forma.getString("descricao"),
            ModoNumero.DINHEIRO,
            { formaEscolhida = null },
            { valor ->
                if (trabalhando) {
                    "Aguarde terminar a operação anterior."
                } else {
                    // This callback handles trabalhando itself instead of using chamar because it
                    // must return a result: null when the call succeeded and the error text
                    // otherwise. When busy, it returns a wait message without calling.
                    trabalhando = true
                    aviso = null
                    try {
                        if (mostrarQr) {
                            val resposta = ponte("venda_pix", valor)
                            // venda_pix is judged by its "ok" boolean, while venda_pagar below is
                            // judged by whether "erro" is present. Only venda_pagar's success
                            // replaces situacao; venda_pix's success only stores the Pix data for
                            // the dialog.
                            if (resposta.getBoolean("ok")) {
                                pixFormaId = formaId
                                pix = resposta
                                null
                            } else {
                                resposta.getString("erro")
                            }
                        } else {
                            val resposta = ponte("venda_pagar", formaId, valor)
                            if (resposta.has("erro")) {
                                resposta.getString("erro")
                            } else {
                                situacao = resposta
                                null
                            }
                        }
                    } finally {
                        // The flag is released in finally, so it is cleared even when ponte
                        // throws.
                        trabalhando = false
                    }
                }
            },
            situacaoAtual.getString("falta"),
            dica = dica,
            rotuloBotao = if (mostrarQr) "Mostrar QR do Pix" else "Lançar",
            conteudo = if (!ehPix) null else {
                {
                    FilterChip(
                        selected = qrNaTela,
                        onClick = { qrNaTela = !qrNaTela },
                        label = { Text("QR na tela") },
                        modifier = Modifier.height(48.dp),
                    )
                }
            },
        )
    }

    val item = itemSelecionado
    if (item != null) {
        // Dismiss and Voltar are blocked while a call runs. The dialog closes only when
        // venda_remover's reply has no erro, because itemSelecionado is cleared in depois. An erro
        // goes to aviso, which the cart shows behind the dialog.
        AlertDialog(
            onDismissRequest = { if (!trabalhando) itemSelecionado = null },
            confirmButton = {
                Button(
                    onClick = {
                        chamar("venda_remover", item.getInt("sequencia").toString()) { itemSelecionado = null }
                    },
                    enabled = !trabalhando,
                ) { Text(if (trabalhando) "Tirando…" else "Tirar da venda") }
            },
            dismissButton = {
                TextButton(onClick = { itemSelecionado = null }, enabled = !trabalhando) { Text("Voltar") }
            },
            title = { Text(item.getString("descricao")) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    // Shows quantity, unit and unit price, e.g. "2 UN × R$ 3,50".
                    Text(
                        item.getString("quantidade") + " " + item.getString("unidade") +
                            " × R$ " + item.getString("preco"),
                    )
                    ParChaveValor("Total do item", "R$ " + item.getString("total"))
                }
            },
        )
    }

    if (mostrarDialogoCliente) {
        DialogoCliente(
            {
                // Closing without choosing drops any parked form, so the amount panel does not
                // open.
                mostrarDialogoCliente = false
                formaAguardandoCliente = null
            },
            { nova ->
                mostrarDialogoCliente = false
                // The venda_cliente reply is the new sale state, so it replaces situacao directly;
                // a parked form then opens in PainelNumero.
                situacao = nova
                formaAguardandoCliente?.let { formaEscolhida = it }
                formaAguardandoCliente = null
            },
        )
    }

    if (confirmarCancelamento) {
        // Dismiss is blocked while cancelling. The confirm button runs cancelarVenda, which closes
        // this dialog only when venda_cancelar returns no erro and the refresh call does not
        // throw.
        AlertDialog(
            onDismissRequest = { if (!trabalhando) confirmarCancelamento = false },
            confirmButton = {
                botaoCancelarVenda(scope, trabalhandoEstado, avisoEstado, situacaoEstado, confirmarCancelamentoEstado, pagandoEstado)
            },
            dismissButton = { botaoFecharTela(confirmarCancelamentoEstado, trabalhandoEstado) },
            title = { Text("Cancelar a venda?") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                    Text("Os itens do carrinho serão descartados.")
                    // A refused cancel shows its erro here, not behind the dialog.
                    aviso?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            },
        )
    }

    val pixAtual = pix
    if (pixAtual != null) {
        // The dialog receives trabalhando and aviso, so its buttons lock while venda_pagar runs
        // and a failed post is shown inside it.
        DialogoPix(
            pixAtual,
            trabalhando,
            aviso,
            { pix = null },
            {
                pagarVenda(pixAtual, pixFormaIdEstado, pixEstado, scope, trabalhandoEstado, avisoEstado, situacaoEstado)
            },
        )
    }
}

/**
 * Aliases over value, used by the top-level helpers below to read and write the shared holders.
 */
private var MutableState<JSONObject?>.json: JSONObject?
    get() = value
    set(v) { value = v }

private var MutableState<String?>.text: String?
    get() = value
    set(v) { value = v }

private var MutableState<Boolean>.flag: Boolean
    get() = value
    set(v) { value = v }

/**
 * Int alias over intValue, used for the scan counter.
 */
private var MutableIntState.count: Int
    get() = intValue
    set(v) { intValue = v }

/** Com recibo, sai. Na tela de pagamento, apenas deixa o pagamento. Senão, sai. */
private fun onVoltar(
    sair: () -> Unit,
    recibo: MutableState<JSONObject?>,
    pagando: MutableState<Boolean>,
) = when {
    // The receipt check comes first, so back on a receipt leaves the screen even if pagando were
    // still true.
    recibo.json != null -> sair()
    pagando.flag -> pagando.flag = false
    else -> sair()
}

/** Valor padrão de aoMudar: não faz nada. */
private fun ignoreResult(it: JSONObject): Unit = Unit

/** Chama o servidor e põe o resultado no estado; um "erro" na resposta vai para o aviso. */
private fun chamar(
    scope: CoroutineScope,
    trabalhando: MutableState<Boolean>,
    aviso: MutableState<String?>,
    situacao: MutableState<JSONObject?>,
    funcao: String,
    vararg argumentos: String,
    aoMudar: (JSONObject) -> Unit = ::ignoreResult,
) {
    // The check and set happen before launch, on the calling thread, and aviso is cleared at the
    // same point, so the old warning disappears as soon as the tap is accepted.
    if (trabalhando.flag) return
    trabalhando.flag = true
    aviso.text = null
    scope.launch {
        try {
            val r = ponte(funcao, *argumentos)
            if (r.has("erro")) {
                aviso.text = r.getString("erro")
            } else {
                // A successful reply is stored before aoMudar runs, so a callback such as
                // novaVenda's clears the receipt only after the new sale state is in place.
                situacao.json = r
                aoMudar(r)
            }
        } catch (e: Exception) {
            aviso.text = textoDeFalha(e)
        } finally {
            trabalhando.flag = false
        }
    }
}

/** Um código lido: é contado e enviado ao canal; o aviso é limpo quando a contagem está em zero. */
private fun onCodigoLido(
    channel: Channel<String>,
    count: MutableIntState,
    aviso: MutableState<String?>,
    codigo: String,
) {
    // Clearing only at zero keeps a warning from an earlier scan visible while the rest of its
    // batch is still queued. The first scan after the queue drains starts with a clean aviso.
    if (count.count == 0) aviso.text = null
    // The channel is unlimited, so trySend does not suspend and the scanner callback never waits
    // on the queue.
    count.count++
    channel.trySend(codigo)
}

/**
 * Posts venda_concluir and judges success by the reply's "ok" boolean. On success the reply
 * becomes the receipt, later read for "recibo", "numero" and "troco", and pagando is cleared.
 * situacao is left untouched, since the receipt view returns before reading it.
 */
private fun concluir(
    scope: CoroutineScope,
    trabalhando: MutableState<Boolean>,
    aviso: MutableState<String?>,
    recibo: MutableState<JSONObject?>,
    pagando: MutableState<Boolean>,
) {
    if (trabalhando.flag) return
    trabalhando.flag = true
    aviso.text = null
    scope.launch {
        try {
            val r = ponte("venda_concluir")
            if (r.getBoolean("ok")) {
                recibo.json = r
                pagando.flag = false
            } else {
                aviso.text = r.getString("erro")
            }
        } catch (e: Exception) {
            aviso.text = textoDeFalha(e)
        } finally {
            trabalhando.flag = false
        }
    }
}

/**
 * Cancels the open sale and then re-reads venda_situacao: two calls in sequence under a single
 * busy period.
 */
private fun cancelarVenda(
    scope: CoroutineScope,
    trabalhando: MutableState<Boolean>,
    aviso: MutableState<String?>,
    situacao: MutableState<JSONObject?>,
    confirmandoCancelar: MutableState<Boolean>,
    pagando: MutableState<Boolean>,
) {
    if (trabalhando.value) return
    trabalhando.value = true
    aviso.value = null
    scope.launch {
        try {
            val resultado = ponte("venda_cancelar")
            // A refused cancel shows its erro and keeps the dialog open.
            if (resultado.has("erro")) {
                aviso.value = resultado.getString("erro")
                // return@launch still runs the finally below, so the busy flag is released.
                return@launch
            }
            val nova = ponte("venda_situacao")
            // If the refresh reports erro, situacao keeps its previous value, but the dialog and
            // the payment view still close.
            if (!nova.has("erro")) situacao.value = nova
            confirmandoCancelar.value = false
            pagando.value = false
            // An "aviso" text in the cancel reply is shown after the dialog closes; a blank or
            // absent one clears the warning.
            val mensagem = resultado.optString("aviso")
            aviso.value = if (mensagem.isBlank()) null else mensagem
        } catch (e: Exception) {
            aviso.value = textoDeFalha(e)
        } finally {
            trabalhando.value = false
        }
    }
}

/**
 * Starts a new sale from the receipt through chamar, so the venda_iniciar reply becomes situacao
 * first. Only then does depois clear the receipt, the payment mode and the cart text field.
 */
private fun novaVenda(
    venda: MutableState<JSONObject?>,
    pagando: MutableState<Boolean>,
    texto: MutableState<String>,
    scope: CoroutineScope,
    trabalhando: MutableState<Boolean>,
    aviso: MutableState<String?>,
    situacao: MutableState<JSONObject?>,
) = chamar(scope, trabalhando, aviso, situacao, "venda_iniciar") {
    venda.value = null
    pagando.value = false
    texto.value = ""
}

/** Cabeçalho e lista dos pagamentos já feitos. */
@Composable
private fun ColumnScope.PagamentosLancados(
    lancados: List<JSONObject>,
    scope: CoroutineScope,
    trabalhando: MutableState<Boolean>,
    aviso: MutableState<String?>,
    situacao: MutableState<JSONObject?>,
) {
    // Header for launched payments. "desfazer" posts venda_tirar_pagamentos through chamar, so the
    // reply replaces situacao and the button locks with the shared busy flag.
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Lançados", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
        TextButton(
            enabled = !trabalhando.value,
            onClick = {
                chamar(scope, trabalhando, aviso, situacao, "venda_tirar_pagamentos")
            },
            modifier = Modifier.height(48.dp),
            colors = ButtonDefaults.textButtonColors(contentColor = Perigo),
        ) { Text("desfazer") }
    }
    // Each row shows the payment's "forma" and "valor" keys as a key/value pair.
    lancados.forEach { pagamento ->
        val forma = pagamento.getString("forma")
        ParChaveValor(forma, "R$ ${pagamento.getString("valor")}")
    }
}

/** Seleção de forma: a não fiada vai direto; no fiado, pede o cliente se ainda falta. */
private fun escolherPagamento(
    pagamento: JSONObject,
    venda: JSONObject,
    trabalhando: MutableState<Boolean>,
    aviso: MutableState<String?>,
    pagamentoAguardandoCliente: MutableState<JSONObject?>,
    precisaCliente: MutableState<Boolean>,
    pagamentoSelecionado: MutableState<JSONObject?>,
) {
    // Returns without change while busy. A form flagged e_crediario on a sale with no client is
    // parked and precisaCliente is raised; any other case selects the form at once.
    if (trabalhando.value) return
    aviso.value = null
    if (pagamento.optBoolean("e_crediario")) {
        val cliente = venda.getString("cliente")
        if (cliente.isBlank()) {
            pagamentoAguardandoCliente.value = pagamento
            precisaCliente.value = true
        } else {
            pagamentoSelecionado.value = pagamento
        }
    } else {
        pagamentoSelecionado.value = pagamento
    }
}

/**
 * Botão que aciona [cancelarVenda]. Fica desabilitado enquanto o cancelamento
 * está em andamento.
 */
@Composable
internal fun botaoCancelarVenda(
    scope: kotlinx.coroutines.CoroutineScope,
    cancelando: MutableState<Boolean>,
    aviso: MutableState<String?>,
    situacao: MutableState<JSONObject?>,
    confirmando: MutableState<Boolean>,
    pagando: MutableState<Boolean>
) {
    // The enabled state reads the same holder that cancelarVenda sets, so the button locks from
    // the tap until both calls end.
    Button(
        onClick = { cancelarVenda(scope, cancelando, aviso, situacao, confirmando, pagando) },
        enabled = !cancelando.value
    ) {
        Text(text = if (cancelando.value) "Cancelando…" else "Cancelar venda")
    }
}

/** Fecha a tela; fica desabilitado enquanto um cancelamento está em andamento. */
@Composable
internal fun botaoFecharTela(visivel: MutableState<Boolean>, cancelando: MutableState<Boolean>) {
    // Only hides the dialog; nothing is posted.
    TextButton(
        onClick = { visivel.value = false },
        enabled = !cancelando.value
    ) {
        Text("Continuar vendendo")
    }
}

/**
 * Chama "venda_pagar" com o ID da forma Pix e o valor; ao concluir, fecha o
 * Pix atual.
 */
internal fun pagarVenda(
    pix: JSONObject,
    pixFormaId: MutableState<String>,
    pixEstado: MutableState<JSONObject?>,
    scope: kotlinx.coroutines.CoroutineScope,
    processando: MutableState<Boolean>,
    erro: MutableState<String?>,
    situacao: MutableState<JSONObject?>
) {
    // The amount posted is the "valor" of the venda_pix reply, not a newly typed one. It is paired
    // with the form id saved when the QR was requested.
    val valor = pix.getString("valor")
    // The current Pix is cleared only in the callback, not before the call.
    chamar(
        scope, processando, erro, situacao, "venda_pagar",
        pixFormaId.value, valor
    ) { pixEstado.value = null }
}

/**
 * Diálogo de busca de cliente. A cada mudança do termo (com ao menos 2
 * caracteres), busca os clientes após um pequeno atraso; o cliente escolhido é
 * entregue a [aoEscolher].
 */
@Composable
private fun DialogoCliente(
    aoFechar: () -> Unit,
    aoEscolher: (JSONObject) -> Unit
) {
    // termo is the typed text and clientes holds the last successful result. buscou tells whether
    // that result belongs to the current term, and fechando is raised while a chosen client is
    // being posted.
    val termo = remember { mutableStateOf("") }
    val clientes = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val buscou = remember { mutableStateOf(false) }
    val erro = remember { mutableStateOf<String?>(null) }
    val fechando = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on the term, so each keystroke cancels the running effect, including its 300 ms delay.
    // Only a term left unchanged for 300 ms reaches venda_clientes: typing "an" and then "ana"
    // quickly cancels the wait for "an". CancellationException is rethrown, so a cancelled search
    // does not surface as an error.
    LaunchedEffect(termo.value) {
        val busca = termo.value.trim()
        // A term shorter than two characters after trimming empties the list; " a " counts as one
        // character.
        if (busca.length < 2) { clientes.value = emptyList(); buscou.value = false; return@LaunchedEffect }
        // A new term waits unsearched, so an earlier "Nenhum cliente encontrado." does not stand for it.
        buscou.value = false
        // Espera o termo parar de mudar antes de buscar
        delay(300)
        // On failure only the error is set; the previous client list stays as it was.
        try { val r = ponte("venda_clientes", arrayOf(busca)); clientes.value = objetos(r.getJSONArray("clientes")); buscou.value = true; definirErro(erro, null) } catch (e: CancellationException) { throw e } catch (e: Exception) { definirErro(erro, textoDeFalha(e)) }
    }
    AlertDialog(
        // Closes unless a client is being chosen.
        onDismissRequest = { if (!fechando.value) aoFechar() },
        confirmButton = { TextButton(onClick = aoFechar, enabled = !fechando.value) { Text("Fechar") } },
        title = { Text("Escolher cliente") },
        text = { conteudoDialogoCliente(scope, aoEscolher, termo, fechando, erro, buscou, clientes) }
    )
}

/**
 * Writes the error text; null clears it.
 */
private fun definirErro(estado: MutableState<String?>, texto: String?) { estado.value = texto }

@Composable
private fun conteudoDialogoCliente(
    scope: CoroutineScope,
    onEscolhido: (JSONObject) -> Unit,
    texto: MutableState<String>,
    escolhendo: MutableState<Boolean>,
    erro: MutableState<String?>,
    buscou: MutableState<Boolean>,
    encontrados: MutableState<List<JSONObject>>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // Each edit changes texto, which restarts DialogoCliente's search effect.
        OutlinedTextField(
            value = texto.value,
            onValueChange = {
                texto.value = it
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Buscar cliente") },
            singleLine = true,
            // Bloqueado enquanto escolhe: evita digitar com a operação em curso.
            enabled = !escolhendo.value,
        )

        erro.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }

        // Shows the hint while the term is short. The empty-result message appears only after a
        // search for the current term has finished with no clients, so it does not flash while
        // typing.
        if (texto.value.trim().length < 2) {
            Text("Digite ao menos 2 letras ou números.", style = MaterialTheme.typography.bodySmall)
        } else if (buscou.value && encontrados.value.isEmpty()) {
            Text("Nenhum cliente encontrado.", style = MaterialTheme.typography.bodySmall)
        }

        androidx.compose.foundation.lazy.LazyColumn(
            modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp),
        ) {
            // Rows are keyed by client id, which must be unique in the reply; tapping a card posts
            // that id.
            items(encontrados.value, key = { it.getString("id") }) { item ->
                Card(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    onClick = { dialogoClienteEscolher(scope, escolhendo, erro, onEscolhido, item.getString("id")) },
                ) {
                    Column(modifier = Modifier.padding(10.dp)) {
                        Text(item.getString("nome"))
                        // The optional document line is shown only when it is not blank.
                        val doc = item.optString("documento")
                        if (doc.isNotBlank()) {
                            Text(doc, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }

        // Shown while venda_cliente runs; the text field and Fechar are disabled during the same
        // period.
        if (escolhendo.value) {
            Text("Escolhendo…", style = MaterialTheme.typography.bodySmall)
        }
    }
}

/** Grava o cliente [id] na venda; a resposta sem "erro" vai para [onEscolhido]. */
internal fun dialogoClienteEscolher(
    scope: CoroutineScope,
    escolhendo: MutableState<Boolean>,
    erro: MutableState<String?>,
    onEscolhido: (JSONObject) -> Unit,
    id: String,
) {
    // Um clique só: a flag é marcada de forma síncrona, antes da corrotina
    // subir. Cliques rápidos (duplo toque) caem no `if` e são ignorados.
    if (escolhendo.value) return
    escolhendo.value = true
    erro.value = null
    scope.launch {
        try {
            // A reply without erro is the updated sale and is passed on unchanged. An erro stays
            // in the dialog and the list remains, so another client can be tried.
            val r = ponte("venda_cliente", arrayOf(id))
            if (r.has("erro")) {
                erro.value = r.getString("erro")
            } else {
                onEscolhido(r)
            }
        } catch (c: Exception) {
            erro.value = c.textoDeFalha()
        } finally {
            // Released in every case, so after an erro another client can be tapped.
            escolhendo.value = false
        }
    }
}

@Composable
private fun DialogoPix(
    dados: JSONObject, trabalhando: Boolean, aviso: String?,
    aoFechar: () -> Unit, aoLancar: () -> Unit
) {
    // The payload is both encoded into the QR and shown as selectable text for copying.
    val payload = dados.getString("payload")
    // Gera o QR localmente (ZXing), sem rede
    val imageBitmap = remember(payload) {
        // Side length in pixels; the 512 × 512 bitmap is scaled to the dialog width by the Image
        // below.
        val QR = 512

        // Encoded during composition and remembered per payload, so recompositions reuse the
        // bitmap and only a new payload regenerates it.
        val matriz = QRCodeWriter().encode(payload, BarcodeFormat.QR_CODE, QR, QR)
        val bmp = Bitmap.createBitmap(QR, QR, Bitmap.Config.RGB_565)
        for (x in 0..<QR) {
            for (y in 0..<QR) {
                // Set modules become black and the rest white, one pixel at a time: 512 × 512 =
                // 262144 writes.
                bmp[x, y] = if (matriz[x, y]) android.graphics.Color.BLACK
                else android.graphics.Color.WHITE
            }
        }
        bmp.asImageBitmap()
    }
    // Dismissing outside and both buttons are locked while trabalhando is true, so the dialog
    // cannot disappear in the middle of a post.
    AlertDialog(
        onDismissRequest = { if (!trabalhando) aoFechar() },
        title = { Text("Pix de R$ ${dados.getString("valor")}") },
        text = {
            Column(
                modifier = Modifier.verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp)
            ) {
                Image(
                    bitmap = imageBitmap,
                    contentDescription = "QR do Pix",
                    modifier = Modifier
                        .fillMaxWidth()
                        .aspectRatio(1f)
                )
                Text(
                    "Peça para o cliente apontar a câmera do banco, ou copie o " +
                            "código abaixo."
                )
                SelectionContainer {
                    Text(payload, style = MaterialTheme.typography.bodySmall)
                }
                // A failed venda_pagar from pagarVenda shows here, because aviso is shared with
                // the screen.
                aviso?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
            }
        },
        confirmButton = {
            Button(
                onClick = aoLancar, enabled = !trabalhando,
                modifier = Modifier.height(48.dp)
            ) {
                Text(if (trabalhando) "Lançando…" else "Pago, lançar")
            }
        },
        dismissButton = {
            TextButton(onClick = aoFechar, enabled = !trabalhando) {
                Text("Fechar")
            }
        }
    )
}

/** Botão do diálogo do Pix, desativado enquanto [bloqueado]. */
@Composable
private fun dialogoPixBotao(onClick: () -> Unit, bloqueado: Boolean) {
    // The label comes from the confirmar_pix string resource.
    TextButton(
        onClick = onClick,
        enabled = !bloqueado,
    ) { Text(stringResource(R.string.confirmar_pix)) }
}

/**
 * A cart row is a tappable Row with the quantity in a badge, the description on up to two lines,
 * the unit with the unit price, and the item total at the end.
 */
@Composable
internal fun LinhaDoCarrinho(item: JSONObject, aoTocar: () -> Unit) {
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(
                role = Role.Button,
                onClickLabel = "Ver o item",
                onClick = aoTocar,
            )
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Quantidade em destaque, mono, num selo claro.
        Box(
            Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(azulFundo)
                .widthIn(min = 44.dp)
                .padding(horizontal = 8.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = item.getString("quantidade"),
                color = azulEscuro,
                fontSize = 15.sp,
                fontFamily = FonteMono,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(
                item.getString("descricao"),
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // The unit is lowercased, so "UN" with preco "3,50" reads "un · R$ 3,50 cada".
            val unidade = item.getString("unidade").lowercase()
            Text(
                "$unidade · R$ ${item.getString("preco")} cada",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.width(12.dp))
        Text(
            "R$ ${item.getString("total")}",
            fontFamily = FonteMono,
            fontWeight = FontWeight.Bold,
            fontSize = 16.sp,
        )
    }
}

/** Texto legível para a situação de uma nota. */
internal fun situacaoDaNota(situacao: String): String = when (situacao.uppercase()) {
    "AUTORIZADA" -> "autorizada"
    "PENDENTE" -> "aguardando envio"
    "REJEITADA" -> "rejeitada"
    "CONTINGENCIA" -> "emitida em contingência. Transmita em até 24 horas"
    "DENEGADA" -> "denegada"
    else -> situacao.lowercase()
}

/** Tela do recibo após a venda: troco, texto do recibo, recados e os botões de impressão e nova venda. */
// ──────────────────────────── Recibo da venda ────────────────────────────

@Composable
private fun ReciboDaVenda(
    recibo: JSONObject,
    trabalhando: Boolean,
    aviso: String?,
    aoNovaVenda: () -> Unit,
) {
    // The Context is used to start the share chooser and is handed to the print and NFC-e sends.
    val context = LocalContext.current
    // Texto do recibo em estado: exibir e imprimir usam a mesma versão.
    val textoInicial = recibo.getString("recibo")
    // remember has no key, so reciboTxt is seeded from the first recibo and afterwards changes
    // only through writes to this holder. The holder is passed to emitirNfce and shareReciboText.
    val reciboTxt = remember { mutableStateOf(textoInicial) }
    // Holds the message from the last print or NFC-e send. It is read when picking the message
    // colour below, together with okImpressao and alerta, and all three holders are handed to the
    // launched send.
    val avisoFiscal = remember { mutableStateOf<String?>(null) }
    val okImpressao = remember { mutableStateOf(false) }
    val alerta = remember { mutableStateOf(false) }
    // While true, the empty BackHandler below swallows back. While false, that handler is disabled
    // and back reaches TelaVender's handler, which leaves the screen because a receipt is set.
    val imprimindo = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Enquanto imprime/emite, o voltar fica bloqueado.
    BackHandler(enabled = readReciboBusy(imprimindo)) { }

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The header back goes through fecharRecibo to aoNovaVenda, so leaving the receipt from
        // the header starts a new sale rather than leaving the screen.
        TopoDaTela("Venda ${recibo.getString("numero")}", { fecharRecibo(trabalhando, aoNovaVenda, imprimindo) }, "Concluída")

        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CartaoDeTela(cor = SucessoFundo, espaco = 4) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(22.dp), tint = sucesso)
                    Spacer(Modifier.width(8.dp))
                    Text("Venda concluída", style = MaterialTheme.typography.titleMedium, color = sucesso)
                }
                // The change is shown only when the receipt's troco is not "0,00".
                if (recibo.getString("troco") != "0,00") {
                    Text("Troco", style = MaterialTheme.typography.labelLarge, color = sucesso)
                    Text("R$ ${recibo.getString("troco")}", fontFamily = fonteMono, fontWeight = FontWeight.Bold, fontSize = 34.sp, color = sucesso)
                }
            }

            CartaoDeTela(espaco = 0) {
                // Box ancorado no topo; linhas longas do recibo rolam na horizontal.
                Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopCenter) {
                    Text(
                        reciboTxt.value,
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        fontFamily = FonteMono,
                        style = MaterialTheme.typography.bodySmall,
                        color = TextoForte,
                    )
                }
            }
        }

        // Shows TelaVender's aviso, such as a failed venda_iniciar after "Nova venda".
        aviso?.let { RecadoNaTela(it) }
        // Message type: ERRO when the print did not succeed, ALERTA when it succeeded with an
        // alert flag, otherwise SUCESSO. It appears only when avisoFiscal holds text.
        avisoFiscal.value?.let { RecadoNaTela(it, if (!readReciboFlag(okImpressao)) TipoRecado.ERRO else if (readReciboSending(alerta)) TipoRecado.ALERTA else TipoRecado.SUCESSO) }
        if (readReciboBusy(imprimindo)) Text("Aguarde terminar a impressão/emissão…", style = MaterialTheme.typography.bodySmall)

        // Imprimir and 2ª via share the busy flag; Abrir does not read it and can share the text
        // while a send runs.
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            OutlinedButton(
                onClick = { imprimirRecibo(scope, imprimindo, context, avisoFiscal, okImpressao, alerta) },
                modifier = Modifier.weight(1f).height(48.dp),
                enabled = !readReciboBusy(imprimindo),
                contentPadding = PaddingValues(horizontal = 8.dp),
            ) { Text("Imprimir", maxLines = 1, overflow = TextOverflow.Ellipsis) }
            OutlinedButton(
                onClick = { emitirNfceDoRecibo(scope, imprimindo, context, avisoFiscal, okImpressao, alerta, reciboTxt) },
                modifier = Modifier.weight(1f).height(48.dp),
                enabled = !readReciboBusy(imprimindo),
                contentPadding = PaddingValues(horizontal = 8.dp),
            ) { Text("2ª via", maxLines = 1, overflow = TextOverflow.Ellipsis) }
            OutlinedButton(
                onClick = { shareReciboText(context, reciboTxt) },
                modifier = Modifier.weight(1f).height(48.dp),
                contentPadding = PaddingValues(horizontal = 8.dp),
            ) { Text("Abrir", maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }

        // Locked while venda_iniciar runs or while a print or NFC-e send is in progress.
        Button(onClick = aoNovaVenda, enabled = !trabalhando && !readReciboBusy(imprimindo), modifier = Modifier.fillMaxWidth().height(56.dp)) {
            Text(if (trabalhando) "Começando…" else "Nova venda")
        }
    }
}

// Small state readers and writers for the sale screen and receipt dialogs,
// plus the actions that close the receipt, start a send, and share the receipt text.

private fun readReciboText(state: MutableState<String>): String = state.value

/**
 * Reads the same value as readReciboText.
 */
private fun readReciboBody(state: MutableState<String>): String = state.value

/**
 * These reader and writer pairs only get and set value. At the call sites, okImpressao goes to the
 * Flag reader, alerta to the Sending reader and imprimindo to the Busy pair.
 */
private fun readReciboFlag(state: MutableState<Boolean>): Boolean = state.value

private fun writeReciboFlag(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readReciboSending(state: MutableState<Boolean>): Boolean = state.value

private fun writeReciboSending(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readReciboBusy(state: MutableState<Boolean>): Boolean = state.value

private fun writeReciboBusy(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

// Closing is ignored while a send is running or while a new sale is starting.
private fun fecharRecibo(
    trabalhando: Boolean,
    onFechar: () -> Unit,
    imprimindo: MutableState<Boolean>,
) {
    if (!readReciboBusy(imprimindo) && !trabalhando) onFechar()
}

/**
 * Starts the print for the receipt. Results come back only through aviso, deuCerto and
 * pedeAtencao, which the receipt reads to pick and show its message.
 */
private fun imprimirRecibo(
    scope: CoroutineScope,
    imprimindo: MutableState<Boolean>,
    context: Context,
    aviso: MutableState<String?>,
    deuCerto: MutableState<Boolean>,
    pedeAtencao: MutableState<Boolean>,
) {
    if (readReciboBusy(imprimindo)) return
    writeReciboBusy(imprimindo, true)
    // The flag is set before the launch, so a second tap while the job starts returns at the check
    // above instead of starting a second send. This function never clears the flag, and
    // fecharRecibo ignores closing while it is true.
    scope.launch { reciboDaVendaFiscal(context, aviso, deuCerto, pedeAtencao, imprimindo) }
}

/**
 * Works like imprimirRecibo but launches emitirNfce, also handing it the holder with the receipt
 * text.
 */
private fun emitirNfceDoRecibo(
    scope: CoroutineScope,
    imprimindo: MutableState<Boolean>,
    context: Context,
    aviso: MutableState<String?>,
    deuCerto: MutableState<Boolean>,
    pedeAtencao: MutableState<Boolean>,
    texto: MutableState<String>,
) {
    // Same guard as imprimirRecibo, and it shares the same imprimindo flag, so at most one of the two
    // sends is started per busy period.
    if (readReciboBusy(imprimindo)) return
    writeReciboBusy(imprimindo, true)
    scope.launch { emitirNfce(context, aviso, deuCerto, pedeAtencao, texto, imprimindo) }
}

/**
 * Shares the current receipt text as plain text through the system chooser titled "Compartilhar
 * recibo", started from the composition's Context.
 */
private fun shareReciboText(context: Context, result: MutableState<String>) {
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, readReciboText(result))
    }
    context.startActivity(Intent.createChooser(intent, "Compartilhar recibo"))
}

/**
 * Each setter from here on writes its second argument into the given holder and returns nothing,
 * without any checks.
 */
private fun assignVendaObject(
    ultimoRodapeRef: MutableState<JSONObject>,
    nova: JSONObject,
) {
    ultimoRodapeRef.value = nova
}

private fun assignVendaText(
    vendaParcialMsg: MutableState<String>,
    text: String,
) {
    vendaParcialMsg.value = text
}

private fun assignVendaTextB(
    vendaParcialMsg: MutableState<String>,
    text: String,
) {
    vendaParcialMsg.value = text
}

private fun assignVendaObjectB(
    cashbackSimuladoRef: MutableState<JSONObject>,
    nova: JSONObject,
) {
    cashbackSimuladoRef.value = nova
}

private fun assignVendaTextC(
    vendaParcialMsg: MutableState<String>,
    text: String,
) {
    vendaParcialMsg.value = text
}

private fun assignVendaObjectC(
    cashbackSimuladoRef: MutableState<JSONObject>,
    nova: JSONObject,
) {
    cashbackSimuladoRef.value = nova
}

private fun assignVendaObjectD(
    ultimoRodapeRef: MutableState<JSONObject>,
    nova: JSONObject,
) {
    ultimoRodapeRef.value = nova
}

private fun assignVendaTextD(
    vendaParcialMsg: MutableState<String>,
    text: String,
) {
    vendaParcialMsg.value = text
}

private fun assignVendaObjectE(
    ultimoRodapeRef: MutableState<JSONObject>,
    nova: JSONObject,
) {
    ultimoRodapeRef.value = nova
}

private fun assignVendaObjectF(
    cashbackSimuladoRef: MutableState<JSONObject>,
    nova: JSONObject,
) {
    cashbackSimuladoRef.value = nova
}

/**
 * The Int variant writes intValue instead of value.
 */
private fun assignVendaIndex(
    vCarrosselIndex: MutableIntState,
    index: Int,
) {
    vCarrosselIndex.intValue = index
}

private fun assignClienteName(
    nomeCli: MutableState<String>,
    text: String,
) {
    nomeCli.value = text
}

private fun assignClienteList(
    resultados: MutableState<List<JSONObject>>,
    nova: List<JSONObject>,
) {
    resultados.value = nova
}

private fun assignClienteDoc(
    docCli: MutableState<String>,
    text: String,
) {
    docCli.value = text
}

private fun assignReciboTextA(
    result: MutableState<String>,
    text: String,
) {
    result.value = text
}

private fun assignReciboTextB(
    result: MutableState<String>,
    text: String,
) {
    result.value = text
}

/**
 * Always throws t. The generic return type lets a call stand where a value is expected, although
 * no value is ever returned.
 */
private fun <T : Throwable> rethrow(t: Throwable): T {
    throw t
}
