/*
 * Shows the shelf count screen: it loads products matching the search through ponte's
 * "contagem_estado" command, lists them with a counted-of-total header, and lets the user record
 * or clear a count per product, wipe every count, or open a review of differences that applies the
 * stock adjustment. The recarga counter is the reload signal, and every write ("contagem_marcar",
 * "contagem_zerar_tudo", "contagem_confirmar" via the review's return) is followed by an increment
 * so the load effect runs again with the same search. emConferencia swaps the whole list for
 * TelaDiferencas, and emAnotacao holds the product whose count dialog is open.
 */
package br.com.taltevia.balcao

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Contagem do estoque: busca os produtos, anota quanto há na prateleira de
 * cada um e leva à conferência com o sistema.
 */
@Composable
fun TelaContagem(aoVoltar: () -> Unit) {
    // Search text typed by the user or written by the code reader; any change restarts the load
    // effect below.
    var busca by remember { mutableStateOf("") }
    // Holds no data; incrementing it is the only way to rerun the load without changing busca,
    // used after saving, unmarking, clearing and leaving the review.
    var recarga by remember { mutableIntStateOf(0) }
    var produtos by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // contados and total are taken from the reply as they come, not computed from produtos.
    var contados by remember { mutableIntStateOf(0) }
    var total by remember { mutableIntStateOf(0) }
    // Set true after the first load finishes, whether it succeeded or failed, and never reset, so
    // later reloads keep showing the current list instead of the loading text.
    var carregado by remember { mutableStateOf(false) }
    var falha by remember { mutableStateOf<String?>(null) }
    var escaneando by remember { mutableStateOf(false) }
    // Non-null while the count dialog is open for that product.
    var emAnotacao by remember { mutableStateOf<JSONObject?>(null) }
    var confirmandoLimpeza by remember { mutableStateOf(false) }
    /** true = a tela de conferência (diferenças) substitui a lista. */
    var emConferencia by remember { mutableStateOf(false) }
    // Runs the clear-all request; the scope belongs to this composition, so leaving the screen
    // cancels a request still in flight.
    val scope = rememberCoroutineScope()

    // [busca] e [recarga] mudam a cada tecla/anotação; só a última consulta
    // deve valer, então cada troca cancela a anterior.
    LaunchedEffect(busca, recarga) {
        // Clears the previous message before each attempt so a successful reload removes a stale
        // error.
        falha = null
        try {
            val m = ponte("contagem_estado", arrayOf(busca))
            val arr = m.getJSONArray("produtos")
            // Copies the JSON array into a list; an empty array leads to one of the empty-state
            // branches below.
            produtos = (0 until arr.length()).map { arr.getJSONObject(it) }
            contados = m.getInt("contados")
            total = m.getInt("total")
        } catch (e: CancellationException) {
            // Rethrown so a run cancelled by a newer search or reload is not shown as an error and
            // does not empty the list.
            throw e
        } catch (e: Exception) {
            falha = textoDeFalha(e)
            // On failure the list empties but contados and total keep their previous values, so
            // the header and the Conferir button can still appear.
            produtos = emptyList()
        }
        // Reached on success or ordinary failure; a cancelled run skips it.
        carregado = true
    }

    // Voltar na conferência retorna à lista; fora dela, sai da tela.
    BackHandler {
        // This handler is registered before the early return, so it stays active during the
        // review. The review screen adds its own handler later, and that one takes precedence
        // while enabled. Once a result is shown that handler is disabled, and back lands here and
        // returns to the list, reloaded, since the adjustment may have changed it.
        if (emConferencia) { emConferencia = false; recarga++ } else aoVoltar()
    }

    // Early return: the review takes over the whole screen while the list's remembered state stays
    // in place for when it comes back.
    if (emConferencia) {
        // aoContinuar returns to the list and forces a reload; aoConcluir leaves the count screen
        // entirely.
        TelaDiferencas(
            aoContinuar = {
                emConferencia = false
                recarga++ // a lista atrás pode ter mudado
            },
            aoConcluir = aoVoltar,
        )
        return
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    TopoDaTela("Contagem", aoVoltar, "Digite o que há na prateleira")

    // Cabeçalho só existe quando há o que contar.
    if (total > 0) BlocoBranco(espaco = 8) {
        // The enclosing total > 0 check also keeps the progress fraction below from dividing by
        // zero; with 3 of 12 counted the bar shows 0.25 and no badge, with 12 of 12 the badge
        // appears.
        val completo = contados == total
        Row(verticalAlignment = Alignment.Bottom) {
            Text(
                contados.toString(),
                color = if (contados > 0) azulBalcao else textoForte,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = fonteMono,
            )
            Text(
                " de $total contados",
                modifier = Modifier.padding(bottom = 4.dp).weight(1f),
                color = textoSuave,
                style = MaterialTheme.typography.titleMedium,
            )
            if (completo) {
                SeloColorido("Tudo contado", Sucesso, SucessoFundo)
            }
        }
        // Quanto da contagem já foi feito.
        LinearProgressIndicator(
            progress = { contados.toFloat() / total },
            modifier = Modifier.fillMaxWidth().height(8.dp).clip(RoundedCornerShape(50)),
            color = azulBalcao,
            trackColor = azulFundo,
            strokeCap = StrokeCap.Round,
            gapSize = 0.dp,
            drawStopIndicator = {},
        )
    }

    // Shows a failure from either the load or the clear-all request.
    falha?.let { Text(it, color = MaterialTheme.colorScheme.error) }

    // Hidden when there is nothing to count, but kept while busca has text so a search can still
    // be edited or erased even when total is zero.
    if (total > 0 || busca.isNotBlank()) {
        // Campo de busca branco; o botão do fim abre o leitor de código.
        OutlinedTextField(
            value = busca,
            onValueChange = { busca = it },
            modifier = Modifier
                .fillMaxWidth(),
            placeholder = {
                Text(
                    "Bipe ou busque por descrição",
                    color = textoSuave,
                )
            },
            leadingIcon = {
                // Namespace explícito: dentro desta tela [Icon] é o ícone do
                // balcão, não o composable do Material.
                androidx.compose.material3.Icon(
                    Icon.Lupa,
                    null,
                    modifier = Modifier.size(20.dp),
                    tint = textoSuave,
                )
            },
            trailingIcon = {
                IconButton(onClick = { escaneando = true }) {
                    // Icon.Codigo comes from the object at the end of this file.
                    androidx.compose.material3.Icon(Icon.Codigo, "Bipar código")
                }
            },
            shape = RoundedCornerShape(16.dp),
            colors = coresCampoBranco(),
            singleLine = true,
        )
    }

    if (escaneando) {
        // A read code replaces busca, which restarts the load effect with it; the last lambda
        // clears escaneando to close the reader.
        LeitorDeCodigo("Bipar para contar", true, { busca = it }, { escaneando = false })
    }

    when {
        // Only before the first load ends.
        !carregado -> Text(
            "Lendo os produtos…",
            modifier = Modifier.weight(1f),
            color = textoSuave,
        )
        // No products and no search means there is nothing to count at all.
        produtos.isEmpty() && busca.isBlank() -> Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())
        ) {
            TelaVazia(
                Pose.VERIFICANDO,
                "Nada para contar ainda",
                "Cadastre produtos ou sincronize com o Gestão para começar a contagem.",
            )
        }
        // A search is active but matched nothing; the echoed term is trimmed of surrounding
        // spaces.
        produtos.isEmpty() -> Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())
        ) {
            TelaVazia(
                Pose.INVESTIGANDO,
                "Nada com “${busca.trim()}”",
                "Confira o nome ou bipe o código.",
            )
        }
        else -> LazyColumn(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(16.dp))
                .background(Color.White),
        ) {
            // Keyed by product id so rows keep their identity across reloads; LazyColumn requires
            // these keys to be unique.
            itemsIndexed(produtos, key = { _, p -> p.getString("id") }) { i, produto ->
                ItemContagem(i, produto, onClick = { emAnotacao = produto })
            }
        }
    }

    // Clearing and reviewing are offered only once at least one product has a count.
    if (contados > 0) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            TextButton(
                onClick = { confirmandoLimpeza = true },
                modifier = Modifier.height(56.dp),
            ) { Text("Limpar tudo", color = perigo) }
            Button(
                onClick = { emConferencia = true },
                modifier = Modifier.weight(1f).height(56.dp),
            ) {
                Text("Conferir ($contados)")
            }
        }
    }
    }

    // Saving closes the dialog and bumps recarga so the list and header show the new count.
    emAnotacao?.let { produto ->
        DialogoContar(
            produto,
            aoFechar = { emAnotacao = null },
            aoSalvar = {
                emAnotacao = null
                recarga++
            },
        )
    }

    // Confirmação antes de descartar toda a contagem.
    if (confirmandoLimpeza) {
        // Remembered inside the if, so it starts false each time the dialog opens; while true both
        // buttons are disabled and outside taps are ignored, so the request cannot be left
        // half-way by dismissing.
        var confirmado by remember { mutableStateOf(false) }
        AlertDialog(
            onDismissRequest = { if (!confirmado) confirmandoLimpeza = false },
            confirmButton = {
                Button(
                    onClick = {
                        confirmado = true
                        scope.launch {
                            // Stays null only when the reply reports ok and nothing threw.
                            var erro: String? = null
                            try {
                                val m = ponte("contagem_zerar_tudo", arrayOf<String>())
                                // A reply with ok false carries its message in "erro".
                                if (!m.getBoolean("ok")) erro = m.getString("erro")
                            } catch (e: Exception) {
                                erro = textoDeFalha(e)
                            }
                            // Re-enables the buttons before deciding the outcome.
                            confirmado = false
                            // Success reloads the list; failure goes to falha, shown above the
                            // list rather than inside the dialog.
                            if (erro == null) recarga++ else falha = erro
                            // The dialog closes after either outcome.
                            confirmandoLimpeza = false
                        }
                    },
                    enabled = !confirmado,
                ) { Text(if (confirmado) "Descartando…" else "Descartar") }
            },
            dismissButton = {
                TextButton(
                    onClick = { confirmandoLimpeza = false },
                    enabled = !confirmado,
                ) { Text("Manter") }
            },
            title = { Text("Apagar toda a contagem?") },
            text = {
                Text(
                    "Todas as anotações somem e todo produto volta a “não contado”. " +
                        "Pra acertar UM produto, só desmarque nele na lista."
                )
            },
        )
    }
}

/**
 * Anota quanto há de UM produto. Se ele já foi contado, mostra o valor
 * anotado e permite desmarcá-lo.
 */
@Composable
private fun DialogoContar(
    produto: JSONObject,
    aoFechar: () -> Unit,
    aoSalvar: () -> Unit,
) {
    val descricao = produto.getString("descricao")
    val unidade = produto.getString("unidade")
    // Previously recorded amount as text; blank means not counted, which leaves out the unmark row
    // below.
    val jaContado = produto.getString("contado")
    // Unit-derived mode handed to PainelNumero along with the unit itself.
    val modo = modoDaUnidade(unidade)
    var desmarcando by remember { mutableStateOf(false) }
    var erroDesmarcar by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Unmarks by sending the same contagem_marcar command with an empty amount in place of a
    // number.
    fun desmarcar() {
        // Ignores repeat taps while a request is running.
        if (desmarcando) return
        desmarcando = true
        erroDesmarcar = null
        scope.launch {
            var erro: String? = null
            try {
                val m = ponte("contagem_marcar", arrayOf(produto.getString("id"), ""))
                if (!m.getBoolean("ok")) erro = m.getString("erro")
            } catch (e: Exception) {
                erro = textoDeFalha(e)
            }
            desmarcando = false
            // aoSalvar makes the caller reload and clear emAnotacao; aoFechar then closes as well,
            // so both paths end with the dialog gone.
            if (erro == null) {
                aoSalvar()
                aoFechar()
            } else {
                // On failure the dialog stays open and the message is shown under the unmark row.
                erroDesmarcar = erro
            }
        }
    }

    // The close lambda is ignored while unmarking runs; the save lambda returns null on success or
    // the error text for PainelNumero otherwise.
    PainelNumero(
        descricao,
        modo,
        { if (!desmarcando) aoFechar() },
        { texto ->
            val m = ponte("contagem_marcar", arrayOf(produto.getString("id"), texto))
            // Only an ok reply triggers aoSalvar; otherwise the reply's "erro" is returned.
            if (m.getBoolean("ok")) {
                aoSalvar()
                null
            } else {
                m.getString("erro")
            }
        },
        jaContado,
        unidade,
        "cód ${produto.getString("codigo")} · quanto há na prateleira?",
        "Anotar",
        true,
        if (jaContado.isBlank()) null else ({
            // This extra block is passed only when the product already has a count.
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    "Já contado: $jaContado $unidade",
                    Modifier.weight(1f),
                    color = textoSuave,
                    style = MaterialTheme.typography.bodyMedium,
                )
                TextButton(
                    onClick = { desmarcar() },
                    enabled = !desmarcando,
                ) {
                    Text(
                        if (desmarcando) "Desmarcando…" else "Desmarcar",
                        color = perigo,
                    )
                }
            }
            erroDesmarcar?.let {
                Text(it, color = perigo, style = MaterialTheme.typography.bodyMedium)
            }
        }),
    )
}

/**
 * Conferência: mostra os produtos em que a contagem difere do sistema e
 * aplica o ajuste do estoque.
 */
@Composable
private fun TelaDiferencas(
    aoContinuar: () -> Unit,
    aoConcluir: () -> Unit,
) {
    var linhas by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    var diferentes by remember { mutableIntStateOf(0) }
    // Non-null once the adjustment succeeds; it switches to the finished view and turns off the
    // back handler below.
    var resultado by remember { mutableStateOf<String?>(null) }
    var erro by remember { mutableStateOf<String?>(null) }
    var aplicando by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // While enabled this takes precedence over the list screen's handler, so back returns to the
    // list with a reload.
    BackHandler(enabled = resultado == null) { aoContinuar() }

    // Loads the differences once per entry into the review; nothing reloads them after confirming.
    LaunchedEffect(Unit) {
        try {
            val m = ponte("contagem_diferencas", arrayOf<String>())
            val arr = m.getJSONArray("linhas")
            linhas = (0 until arr.length()).map { arr.getJSONObject(it) }
            // Taken from the reply, not from linhas.size.
            diferentes = m.getInt("diferentes")
        } catch (e: Exception) {
            erro = textoDeFalha(e)
        }
    }

    fun confirmar() {
        // Blocks a second confirmation while one is running.
        if (aplicando) return
        aplicando = true
        erro = null
        scope.launch {
            try {
                val r = ponte("contagem_confirmar", arrayOf<String>())
                // For example ajustados 3 and iguais 9 produce "3 ajustado(s), 9 já batiam."
                if (r.getBoolean("ok")) {
                    resultado = "${r.getInt("ajustados")} ajustado(s), " +
                        "${r.getInt("iguais")} já batiam."
                } else {
                    erro = r.getString("erro")
                }
            } catch (e: Exception) {
                erro = textoDeFalha(e)
            } finally {
                // Re-enables the button after success, refusal or exception alike.
                aplicando = false
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
    // Once a result exists only the finished view is drawn, returning before the list and button.
    resultado?.let {
        TopoDaTela("Contagem", aoConcluir)
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            TelaVazia(Pose.COMEMORANDO, "Contagem aplicada", it, Modifier, "Concluir", aoConcluir)
        }
        return
    }

    TopoDaTela("Conferir", aoContinuar, "Sistema × contado")

    BlocoBranco(espaco = 4) {
        Row(verticalAlignment = Alignment.Bottom) {
            // Red when any product differs, green when none does.
            Text(
                diferentes.toString(),
                color = if (diferentes > 0) perigo else sucesso,
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = fonteMono,
            )
            // Singular wording only for exactly one product.
            Text(
                if (diferentes == 1) " produto com diferença" else " produtos com diferença",
                modifier = Modifier.padding(bottom = 4.dp),
                color = textoSuave,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        Text(
            if (diferentes == 0) "Tudo bate com o sistema." else "Confira antes de ajustar o estoque.",
            style = MaterialTheme.typography.bodySmall,
        )
    }

    LazyColumn(
        modifier = Modifier
            .fillMaxWidth()
            .weight(1f)
            .clip(RoundedCornerShape(16.dp))
            .background(Color.White),
    ) {
        // Keyed by id like the list screen, so ids must be unique here too.
        itemsIndexed(linhas, key = { _, l -> l.getString("id") }) { i, linha ->
            ItemDiferenca(i, linha)
        }
    }

    erro?.let { Text(it, color = MaterialTheme.colorScheme.error) }

    // Disabled while applying and whenever there are no lines, which includes a failed load.
    Button(
        onClick = { confirmar() },
        enabled = !aplicando && linhas.isNotEmpty(),
        modifier = Modifier.fillMaxWidth().height(56.dp),
    ) { Text(if (aplicando) "Ajustando…" else "Confirmar ajuste") }
    }
}

/** Os ícones do balcão nesta tela: a lupa da busca e o código do leitor. */
object Icon {
    /**
     * Both are stock Material vectors; the object only gives them local names for the search
     * field.
     */
    val Lupa: ImageVector = Icons.Filled.Search
    val Codigo: ImageVector = Icons.Outlined.QrCodeScanner
}
