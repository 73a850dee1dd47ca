package br.com.taltevia.balcao

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import org.json.JSONObject

// A tela de vender: começar a venda, bipar, tirar itens, escolher o cliente,
// lançar os pagamentos, concluir e mostrar o recibo.
@Composable
fun TelaVender(aoVoltar: () -> Unit, naAba: Boolean = false, aoAbrirCaixa: (() -> Unit)? = null) {
    var situacao by remember { mutableStateOf<JSONObject?>(null) }
    var falha by remember { mutableStateOf<String?>(null) }
    var aviso by remember { mutableStateOf<String?>(null) }
    var pagando by remember { mutableStateOf(false) }
    // Depois de concluída, a venda vira recibo na própria tela.
    var recibo by remember { mutableStateOf<JSONObject?>(null) }
    var textoCampo by remember { mutableStateOf("") }
    var formaEscolhida by remember { mutableStateOf<JSONObject?>(null) }
    // A forma que espera o cliente ser escolhido antes de abrir.
    var formaAguardandoCliente by remember { mutableStateOf<JSONObject?>(null) }
    // Holds the id of the form that produced the Pix shown in DialogoPix. The confirmation then
    // pays with that form even if formaEscolhida changes or is cleared meanwhile.
    var pixFormaId by remember { mutableStateOf("") }
    // Starts on and lasts for the life of the screen, so the last choice carries over to the next
    // Pix panel.
    var qrNaTela by remember { mutableStateOf(true) }
    var itemSelecionado by remember { mutableStateOf<JSONObject?>(null) }
    var mostrarDialogoCliente by remember { mutableStateOf(false) }
    var confirmarCancelamento by remember { mutableStateOf(false) }
    var pix by remember { mutableStateOf<JSONObject?>(null) }
    // One flag shared by all bridge calls. The camera queue waits on it, and the buttons and
    // dialogs read it to disable themselves.
    var trabalhando by remember { mutableStateOf(false) }
    var leitorAberto by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // As leituras da câmera entram numa fila e vão ao carrinho uma de cada vez.
    val filaDeLeituras = remember { Channel<String>(Channel.UNLIMITED) }
    // Number of reads sent to the channel and not yet finished.
    var leiturasNaFila by remember { mutableIntStateOf(0) }

    // Shared wrapper for bridge calls that return the sale state. A reply with "erro" only fills
    // aviso and keeps the previous situacao. depois runs only when the reply has no "erro", so
    // callers put their closing steps there, such as clearing the field or closing a dialog.
    // trabalhando is reset in finally even when ponte throws.
    fun chamar(acao: String, vararg args: String, depois: (JSONObject) -> Unit = {}) {
        scope.launch {
            trabalhando = true
            aviso = null
            try {
                val resposta = ponte(acao, *args)
                if (resposta.has("erro")) {
                    aviso = resposta.getString("erro")
                } else {
                    situacao = resposta
                    depois(resposta)
                }
            } catch (erro: Exception) {
                aviso = textoDeFalha(erro)
            } finally {
                trabalhando = false
            }
        }
    }

    // The receipt and the local fields are cleared before the call. The receipt therefore
    // disappears at once, even if venda_iniciar fails.
    fun novaVenda() {
        recibo = null
        pagando = false
        textoCampo = ""
        chamar("venda_iniciar")
    }

    // Unlike chamar, a successful reply goes to recibo and situacao is left as it was. The receipt
    // branch below then takes over the screen.
    fun concluir() {
        scope.launch {
            trabalhando = true
            aviso = null
            try {
                val resposta = ponte("venda_concluir")
                if (resposta.has("erro")) {
                    aviso = resposta.getString("erro")
                } else {
                    recibo = resposta
                    pagando = false
                }
            } catch (erro: Exception) {
                aviso = textoDeFalha(erro)
            } finally {
                trabalhando = false
            }
        }
    }

    // During payment, back returns to the cart. With a receipt shown, or outside payment, it calls
    // aoVoltar.
    BackHandler {
        if (pagando && recibo == null) pagando = false else aoVoltar()
    }

    // Pedir a situação: só uma vez, ao chegar.
    LaunchedEffect(Unit) {
        try {
            situacao = ponte("venda_situacao")
        } catch (erro: Exception) {
            falha = textoDeFalha(erro)
        }
    }

    // Takes camera reads one at a time, in the order they arrive. Each read adds quantity "1" of
    // the scanned code. An error only fills aviso, and the loop goes on to the next read.
    LaunchedEffect(filaDeLeituras) {
        for (leitura in filaDeLeituras) {
            // Espera a operação em andamento terminar antes de mandar a próxima.
            while (trabalhando) {
                snapshotFlow { trabalhando }.first { !it }
            }
            trabalhando = true
            try {
                val resposta = ponte("venda_adicionar", leitura, "1")
                if (resposta.has("erro")) aviso = resposta.getString("erro")
                else situacao = resposta
            } catch (erro: Exception) {
                aviso = textoDeFalha(erro)
            } finally {
                trabalhando = false
                // Decremented in finally, so the pending count drops for every read taken from the
                // channel: on success, on an "erro" reply, and when ponte throws.
                leiturasNaFila--
            }
        }
    }

    if (leitorAberto) {
        LeitorDeCodigo(
            "Bipar no carrinho",
            false,
            { codigo ->
                aviso = null
                // Counted before sending, so the number never lags behind the channel. The channel
                // is unlimited, so trySend never drops a read for lack of space.
                leiturasNaFila++
                filaDeLeituras.trySend(codigo)
            },
            { leitorAberto = false },
            aviso,
        )
    }

    // The receipt takes priority over every other state. Returning here also skips the panels and
    // dialogs below.
    val reciboAtual = recibo
    if (reciboAtual != null) {
        ReciboDaVenda(reciboAtual, trabalhando, aviso) { novaVenda() }
        return
    }

    val situacaoAtual = situacao
    // getBoolean throws if "aberta" is missing, so the state has to carry it. "caixa_aberto" is
    // read the same way below.
    if (situacaoAtual == null || !situacaoAtual.getBoolean("aberta")) {
        Column(
            modifier = Modifier.verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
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
                TelaVazia(
                    Pose.EXPLICANDO, "Caixa fechado",
                    "Abra o caixa antes de vender.",
                    botao = if (aoAbrirCaixa != null) "Abrir o caixa" else null,
                    aoClicarBotao = aoAbrirCaixa,
                )
            } else {
                TelaVazia(
                    Pose.ACENANDO, "Pronto para vender",
                    "Comece a venda e bipe os produtos.",
                    botao = if (trabalhando) "Começando…" else "Começar venda",
                    aoClicarBotao = {
                        if (!trabalhando) {
                            chamar("venda_iniciar")
                        }
                    },
                )
            }
        }
        return
    }

    if (!pagando) {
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
                TextButton(
                    onClick = { confirmarCancelamento = true },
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
                // The text is trimmed and sent with quantity "1". The field is cleared only on
                // success, so a rejected code stays in place for correction.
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
            // optBoolean yields false when the key is absent, so the chips appear only when the
            // state turns the feature on. Tapping the chip that is already selected sends nothing.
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
            aviso?.let { RecadoNaTela(it) }
            if (itens.isEmpty()) {
                Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    TelaVazia(
                        Pose.APONTANDO, "Bipe ou digite o produto",
                        "Use a câmera ou o código para começar.",
                        botao = "Bipar com a câmera",
                        aoClicarBotao = { leitorAberto = true },
                        compacto = true,
                    )
                }
            } else {
                Surface(
                    modifier = Modifier.fillMaxWidth().weight(1f),
                    shape = RoundedCornerShape(16.dp),
                    color = Color.White,
                ) {
                    LazyColumn(modifier = Modifier.fillMaxWidth()) {
                        // sequencia is the LazyColumn key, so it must be unique among the items. A
                        // repeated value makes LazyColumn throw.
                        items(itens, key = { it.getInt("sequencia") }) { item ->
                            Row(
                                modifier = Modifier.fillMaxWidth()
                                    .clickable { itemSelecionado = item }
                                    .padding(horizontal = 14.dp, vertical = 10.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        item.getString("descricao"),
                                        maxLines = 1,
                                        overflow = TextOverflow.Ellipsis,
                                    )
                                    Text(
                                        item.getString("quantidade") + " " + item.getString("unidade") +
                                            " × R$ " + item.getString("preco"),
                                        color = TextoSuave,
                                        style = MaterialTheme.typography.bodySmall,
                                    )
                                }
                                Text("R$ " + item.getString("total"), fontFamily = FonteMono)
                            }
                        }
                    }
                }
            }
            CartaoDeTela(espaco = 10) {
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
                            color = TextoForte,
                            fontSize = 30.sp,
                            fontWeight = FontWeight.Bold,
                            fontFamily = FonteMono,
                            maxLines = 1,
                        )
                    }
                    Spacer(Modifier.width(12.dp))
                    // Enabled only when the cart has items. It clears aviso so a cart warning does
                    // not carry over into payment.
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
        // Amounts arrive as formatted strings, so "paid" means the exact text "0,00". A reply such
        // as "0.00" would never count as paid, and Concluir would stay disabled.
        val tudoPago = falta == "0,00"
        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
            val cliente = situacaoAtual.getString("cliente").takeUnless { it.isBlank() }
            // Back from the payment header is ignored while a call runs, so the view cannot switch
            // while a reply is pending.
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
                    if (situacaoAtual.getString("pago") != "0,00") {
                        Text(
                            "Pago R$ " + situacaoAtual.getString("pago") + " de R$ " + situacaoAtual.getString("total"),
                            style = MaterialTheme.typography.bodySmall,
                        )
                    }
                }
                // Change is shown only when the formatted troco is not "0,00". The "Pago" line
                // above follows the same rule.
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
                val formas = situacaoAtual.getJSONArray("formas").objetos()
                RotuloDeGrupo(
                    if (tudoPago) "Lançar mais um pagamento" else "Como o cliente vai pagar?",
                    Modifier.padding(start = 4.dp, top = 4.dp),
                )
                // Two buttons per row. When the last row has a single form, an empty weighted
                // Spacer keeps its button at half width instead of stretching across the row.
                for (par in formas.chunked(2)) {
                    Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                        for (forma in par) {
                            OutlinedButton(
                                onClick = {
                                    if (!trabalhando) {
                                        aviso = null
                                        // When a form requires a client and none is set, the form
                                        // is parked in formaAguardandoCliente and the client
                                        // dialog opens instead. The panel for that form opens only
                                        // after a client is chosen.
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
            aviso?.let { RecadoNaTela(it) }
            // Concluir needs falta to be exactly "0,00" and no call in progress.
            Button(
                onClick = { concluir() },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                enabled = !trabalhando && tudoPago,
            ) { Text(if (trabalhando) "Concluindo…" else "Concluir venda") }
        }
    }

    val forma = formaEscolhida
    if (forma != null) {
        val formaId = forma.getString("id")
        // Pix is recognised only by "PIX" in the description, in any case. With the chip off, a
        // Pix form is recorded straight through venda_pagar like any other form.
        val ehPix = forma.getString("descricao").contains("PIX", ignoreCase = true)
        val mostrarQr = ehPix && qrNaTela
        // Uses the same "0,00" text test as tudoPago. The cash hint is chosen when the description
        // contains "dinheiro", in any case.
        val dica = if (situacaoAtual.getString("falta") == "0,00") {
            "A venda já está paga."
        } else if (forma.getString("descricao").contains("dinheiro", ignoreCase = true)) {
            "Falta R$ " + situacaoAtual.getString("falta") +
                ". Digite o que o cliente entregou; o troco sai sozinho."
        } else {
            "Falta R$ " + situacaoAtual.getString("falta") + "."
        }
        // This callback does not go through chamar, so it sets and resets trabalhando itself. It
        // returns the text to show in the panel, or null on success. Exceptions from ponte are not
        // caught here. The finally only guarantees that trabalhando goes back to false.
        PainelNumero(
            forma.getString("descricao"),
            ModoNumero.DINHEIRO,
            { formaEscolhida = null },
            { valor ->
                if (trabalhando) {
                    "Aguarde terminar a operação anterior."
                } else {
                    trabalhando = true
                    aviso = null
                    try {
                        if (mostrarQr) {
                            // This call does not record a payment. It checks "ok" instead of
                            // "erro", keeps the reply in pix to open DialogoPix, and leaves
                            // situacao untouched.
                            val resposta = ponte("venda_pix", valor)
                            if (resposta.getBoolean("ok")) {
                                pixFormaId = formaId!!
                                pix = resposta
                                null
                            } else {
                                resposta.getString("erro")
                            }
                        } else {
                            val resposta = ponte("venda_pagar", formaId!!, valor)
                            if (resposta.has("erro")) {
                                resposta.getString("erro")
                            } else {
                                situacao = resposta
                                null
                            }
                        }
                    } finally {
                        trabalhando = false
                    }
                }
            },
            situacaoAtual.getString("falta"),
            dica = dica,
            rotuloBotao = if (mostrarQr) "Mostrar QR do Pix" else "Lançar",
            extra = if (!ehPix) null else {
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
                mostrarDialogoCliente = false
                // Closing the dialog without choosing drops the parked form, so its panel does not
                // open later.
                formaAguardandoCliente = null
            },
            { nova ->
                mostrarDialogoCliente = false
                // The dialog's reply replaces the whole situacao. A form parked by the payment
                // buttons opens now. The slot is then emptied, so the form opens only once.
                situacao = nova
                formaAguardandoCliente?.let { formaEscolhida = it }
                formaAguardandoCliente = null
            },
        )
    }

    if (confirmarCancelamento) {
        AlertDialog(
            onDismissRequest = { if (!trabalhando) confirmarCancelamento = false },
            confirmButton = {
                TextButton(
                    onClick = {
                        chamar("venda_cancelar") {
                            confirmarCancelamento = false
                            pagando = false
                        }
                    },
                    enabled = !trabalhando,
                    colors = ButtonDefaults.textButtonColors(contentColor = Perigo),
                ) { Text(if (trabalhando) "Cancelando…" else "Cancelar venda") }
            },
            dismissButton = {
                TextButton(onClick = { confirmarCancelamento = false }, enabled = !trabalhando) {
                    Text("Continuar vendendo")
                }
            },
            title = { Text("Cancelar a venda?") },
            text = { Text("Os itens do carrinho serão descartados.") },
        )
    }

    val pixAtual = pix
    if (pixAtual != null) {
        DialogoPix(
            pixAtual,
            trabalhando,
            aviso,
            { pix = null },
            {
                // The Pix payment is recorded only from the dialog. It uses the form saved in
                // pixFormaId and the amount from the Pix reply, not the value typed. The dialog
                // closes only when venda_pagar has no "erro".
                chamar("venda_pagar", pixFormaId, pixAtual.getString("valor")) { pix = null }
            },
        )
    }
}
