/*
 * Lets the user build a list of goods that have arrived, by typed search or camera scan, and then
 * post the whole list to stock. A found product is held in paraLancar, which opens a two-step
 * dialog: the quantity first, then an optional unit cost. Only the cost step calls
 * "entrada_marcar" to save the item. Saving, removing or confirming increments recarregar, which
 * reloads the list from "entrada_estado". Setting resultado swaps the form for a success panel.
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
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

import org.json.JSONObject

/** ENTRADA — registrar a mercadoria que chegou. O leitor procura cada produto e a
 *  ficha abre para dar a quantidade que veio e, se quiser, o preço de custo. */
@Composable
fun TelaEntrada(aoVoltar: () -> Unit) {
    // Holds the search field text. It is cleared only after a successful lookup, so a failed
    // search keeps the text for editing.
    var codigo by remember { mutableStateOf("") }
    var itens by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    /** Produto lido, esperando a quantidade/custo antes de entrar na lista. */
    var paraLancar by remember { mutableStateOf<JSONObject?>(null) }
    var aviso by remember { mutableStateOf<String?>(null) }
    var resultado by remember { mutableStateOf<String?>(null) }
    var procurando by remember { mutableStateOf(false) }
    var confirmando by remember { mutableStateOf(false) }
    // A counter whose value is never read. Incrementing it restarts the LaunchedEffect keyed on
    // it, which reloads the list.
    var recarregar by remember { mutableIntStateOf(0) }
    var lendoCodigo by remember { mutableStateOf(false) }
    // Tells "not loaded yet" apart from "loaded and empty". It never returns to false, so later
    // reloads keep showing the old list until the new one arrives.
    var carregado by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    BackHandler(onBack = aoVoltar)

    // Runs on first composition and after every recarregar increment. Each object in the "itens"
    // array must carry an "id", because the list keys and the dialog lookup both read it.
    LaunchedEffect(recarregar) {
        itens = try {
            val r = ponte("entrada_estado", emptyArray())
            val arr = r.getJSONArray("itens")
            (0 until arr.length()).map { arr.getJSONObject(it) }
        } catch (e: Exception) {
            // If loading fails the failure shows and the list keeps what it had, but carregado
            // still becomes true, so the screen never sticks on "Lendo".
            aviso = textoDeFalha(e)
            itens
        }
        carregado = true
    }

    // A value from the scanner replaces the field text. Both are trimmed, so " 789 " searches
    // "789". A blank term, or a search already in flight, returns at once, so repeated Done
    // presses or scans start only one lookup.
    fun procurar(termo: String? = null) {
        val t = (termo ?: codigo).trim()
        if (procurando || t.isBlank()) return
        procurando = true; aviso = null
        scope.launch {
            try {
                val r = ponte("identificar_produto", arrayOf(t))
                if (r.getBoolean("ok")) {
                    paraLancar = r.getJSONObject("produto"); codigo = ""
                } else {
                    aviso = r.getString("erro")
                }
            } catch (e: Exception) {
                aviso = textoDeFalha(e)
            } finally {
                procurando = false
            }
        }
    }

    // The finally block reloads after both success and failure, so the list always matches the
    // bridge's state. On success, resultado replaces the whole form with the success panel.
    fun confirmar() {
        if (confirmando) return
        confirmando = true; aviso = null
        scope.launch {
            try {
                val r = ponte("entrada_confirmar", emptyArray())
                if (r.getBoolean("ok")) {
                    resultado = "Entrada lançada: " + r.getInt("lancados") + " produto(s) no estoque."
                } else {
                    aviso = r.getString("erro")
                }
            } catch (e: Exception) {
                aviso = textoDeFalha(e)
            } finally {
                confirmando = false
                recarregar++
            }
        }
    }

    // Reabre a ficha de um item já na entrada para corrigir.
    fun abrirItem(item: JSONObject) {
        // Fetches a fresh "ficha_produto" by id instead of reusing the list entry, so the dialog
        // shows current stock and cost. If the reply has no "erro", a fixed message is shown
        // instead.
        scope.launch {
            try {
                val r = ponte("ficha_produto", arrayOf(item.getString("id")))
                if (r.getBoolean("ok")) {
                    aviso = null
                    paraLancar = r.getJSONObject("produto")
                } else {
                    aviso = r.optString("erro", "Não deu para abrir este item.")
                }
            } catch (e: Exception) {
                aviso = textoDeFalha(e)
            }
        }
    }

    // The scanner overlay sends each read through procurar, just like typed text. The second
    // callback only closes the overlay.
    if (lendoCodigo) {
        LeitorDeCodigo("Bipar a entrada", true, { procurar(it) }, { lendoCodigo = false })
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        val res = resultado
        // Once resultado is set, the form never comes back. "Concluir" leaves through aoVoltar.
        if (res != null) {
            TopoDaTela("Entrada", aoVoltar)
            Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                TelaVazia(
                    Pose.COMEMORANDO, "Entrada lançada", res,
                    rotuloAcao = "Concluir", aoAgir = aoVoltar,
                )
            }
        } else {
            TopoDaTela("Entrada", aoVoltar, "Mercadoria que chegou")
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                OutlinedTextField(
                    value = codigo,
                    onValueChange = { codigo = it },
                    modifier = Modifier.weight(1f),
                    placeholder = { Text("Código de barras ou nome") },
                    trailingIcon = {
                        IconButton(onClick = { lendoCodigo = true }) { Text("📷") }
                    },
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                    keyboardActions = KeyboardActions(onDone = { procurar() }),
                    singleLine = true,
                    shape = RoundedCornerShape(16.dp),
                    colors = coresCampoBranco(),
                )
                // The button is enabled under the same conditions procurar checks: not searching
                // and a non-blank field.
                OutlinedButton(
                    onClick = { procurar() },
                    modifier = Modifier.height(56.dp),
                    enabled = !procurando && codigo.isNotBlank(),
                ) { Text(if (procurando) "…" else "Juntar") }
            }
            aviso?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            when {
                // Checked before isEmpty, so an empty list that is still loading shows "Lendo" and
                // not the empty-state prompt.
                !carregado -> Text("Lendo a entrada…", modifier = Modifier.weight(1f), color = TextoSuave)
                itens.isEmpty() -> Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
                    TelaVazia(
                        Pose.EXPLICANDO, "Bipe o que chegou",
                        "Cada produto entra com a quantidade e, se quiser, o custo.",
                        rotuloAcao = "Bipar com a câmera", aoAgir = { lendoCodigo = true },
                    )
                }
                else -> {
                    // Singular or plural label: 1 gives "1 ITEM NA ENTRADA", 3 gives "3 ITENS NA
                    // ENTRADA".
                    Text(
                        if (itens.size == 1) "1 ITEM NA ENTRADA" else "${itens.size} ITENS NA ENTRADA",
                        modifier = Modifier.padding(start = 4.dp),
                        color = textoSuave,
                        style = MaterialTheme.typography.labelMedium,
                    )
                    LazyColumn(
                        modifier = Modifier.fillMaxWidth().weight(1f)
                            .clip(RoundedCornerShape(16.dp)).background(Color.White),
                    ) {
                        // Rows are keyed by id, so they keep their identity across reloads.
                        // Compose requires these keys to be unique within the list.
                        itemsIndexed(itens, key = { _, item -> item.getString("id") }) { i, item ->
                            ItemEntrada(i, item) { abrirItem(item) }
                        }
                    }
                }
            }
            // The confirm button appears only when the list has items, and its label repeats the
            // item count.
            if (itens.isNotEmpty()) {
                Button(
                    onClick = { confirmar() },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                    enabled = !confirmando,
                ) {
                    Text(if (confirmando) "Lançando…" else "Confirmar entrada (${itens.size})")
                }
            }
        }
    }

    // The dialog is placed after the column, so it is drawn over the screen. Setting paraLancar to
    // null closes it. It is keyed on the product, so a product read while it is open starts at its
    // own step and quantity.
    paraLancar?.let { produto ->
        key(produto.getString("id")) {
            // Passes the list entry with the same id, if there is one, so the dialog opens in
            // correction mode with the earlier quantity. aoSalvar both closes the dialog and
            // reloads the list.
            DialogoItemEntrada(
                produto,
                itens.firstOrNull { it.getString("id") == produto.getString("id") },
                aoFechar = { paraLancar = null },
                aoSalvar = { paraLancar = null; recarregar++ },
            )
        }
    }
}

/**
 * A two-step dialog: noCusto false shows the quantity panel, true shows the cost panel. The
 * quantity is kept in state between the steps. Only the cost step, or tirar, writes through
 * "entrada_marcar", always with the product id.
 */
@Composable
private fun DialogoItemEntrada(
    produto: JSONObject,
    /** Já veio na entrada antes: a ficha abre com a quantidade anterior (corrigir). */
    jaNaLista: JSONObject?,
    aoFechar: () -> Unit,
    aoSalvar: () -> Unit,
) {
    val unidade = produto.optString("unidade")
    /** Primeiro a quantidade; depois o custo. */
    var noCusto by remember { mutableStateOf(false) }
    // Starts from the earlier quantity when correcting, else empty. remember keeps it across
    // recompositions, and the caller's key on the product id gives each product fresh state.
    var quantidade by remember { mutableStateOf(jaNaLista?.optString("quantidade") ?: "") }
    var tirando by remember { mutableStateOf(false) }
    var erroTirar by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    // Tira este produto da entrada (quantidade e custo vazios).
    fun tirar() {
        // Sending empty quantity and cost for this id removes the item. On success the dialog
        // closes and the list reloads. On failure the error shows under the button and the panel
        // stays open.
        if (tirando) return
        tirando = true; erroTirar = null
        scope.launch {
            val erro: String? = try {
                val r = ponte("entrada_marcar", arrayOf(produto.getString("id"), "", ""))
                if (r.getBoolean("ok")) null else r.getString("erro")
            } catch (e: Exception) {
                textoDeFalha(e)
            }
            // Reset before either outcome, so the button is usable again when an error is shown.
            tirando = false
            if (erro == null) {
                aoSalvar(); aoFechar()
            } else {
                erroTirar = erro
            }
        }
    }

    if (!noCusto) {
        // The separate keys give each step its own composition group, so state remembered inside
        // one PainelNumero is not reused by the other.
        key("quantidade") {
            // Dismissing is ignored while a removal is running. The submit lambda only stores the
            // value and moves to the cost step, returning null without calling the bridge.
            PainelNumero(
                produto.getString("descricao"),
                modoDaUnidade(unidade),
                { if (!noCusto && !tirando) aoFechar() },
                { v -> quantidade = v; noCusto = true; null },
                quantidade,
                unidade,
                "Quanto chegou? Em estoque agora: " + produto.optString("estoque") + " " + unidade,
                "Avançar para o custo",
                conteudo = if (jaNaLista != null) {
                    {
                        // Corrigir: tirar esta mercadoria da entrada.
                        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                            Text(
                                "Já na entrada: " + jaNaLista.optString("quantidade") + " " + unidade,
                                modifier = Modifier.weight(1f),
                                color = textoSuave,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            TextButton(onClick = { tirar() }, enabled = !tirando) {
                                Text(if (tirando) "Tirando…" else "Tirar da entrada", color = Perigo)
                            }
                        }
                        erroTirar?.let {
                            Text(it, color = Perigo, style = MaterialTheme.typography.bodyMedium)
                        }
                    }
                } else null,
            )
        }
    } else {
        key("custo") {
            // The current cost, shown below only when it is non-blank.
            val custoHoje = produto.optString("preco_custo")
            PainelNumero(
                "Custo por unidade",
                ModoNumero.DINHEIRO,
                aoFechar,
                { c ->
                    // Só zeros conta como "sem custo".
                    val custo = if (c.any { it.isDigit() && it != '0' }) c else ""
                    // Returns null after aoSalvar when the bridge accepts, or the bridge's error
                    // text otherwise.
                    val r = ponte("entrada_marcar", arrayOf(produto.getString("id"), quantidade, custo))
                    if (r.getBoolean("ok")) {
                        aoSalvar(); null
                    } else {
                        r.getString("erro")
                    }
                },
                jaNaLista?.optString("custo") ?: "",
                dica = "Opcional: deixe 0 para não mudar o custo",
                rotuloBotao = "Juntar à entrada",
                aceitaZero = true,
                conteudo = {
                    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(
                                produto.getString("descricao") + " · +" + quantidade + " " + unidade,
                                fontWeight = FontWeight.Medium,
                                style = MaterialTheme.typography.bodyMedium,
                            )
                            if (custoHoje.isNotBlank()) {
                                Text(
                                    "Custo de hoje: R$ " + custoHoje,
                                    color = textoSuave,
                                    fontFamily = fonteMono,
                                    style = MaterialTheme.typography.bodyMedium,
                                )
                            }
                        }
                        // Goes back to the quantity step. quantidade is passed in as that panel's
                        // starting value, so the entered quantity reappears.
                        TextButton(onClick = { noCusto = false }) { Text("Voltar") }
                    }
                },
            )
        }
    }
}
