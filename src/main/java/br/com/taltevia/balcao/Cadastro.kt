/*
 * Renders the new-product form: six text fields in remembered state, an error line, and a Save
 * button that stays disabled until the description has text. salvar builds a JSON object from the
 * trimmed fields and sends it through ponte on the composition's coroutine scope. The price is
 * converted with the money mode; stock and minimum use the mode derived from the typed unit. On ok
 * the new id goes to aoSalvo. Otherwise the bridge's erro text or the exception's text lands in
 * erro, and salvando is cleared in every outcome.
 */
package br.com.taltevia.balcao

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * CADASTRO de um produto novo, com o código de barras que veio (pode vir vazio). Salvo, a ficha
 * do produto abre ([aoSalvo] com o id).
 */
@Composable
fun TelaCadastro(codigoBarras: String, aoSalvo: (produtoId: String) -> Unit, aoVoltar: () -> Unit) {
    var descricao by remember { mutableStateOf("") }
    // codigo starts from the scanned barcode but is remembered without a key, so a later change to
    // codigoBarras does not reset what was typed.
    var codigo by remember { mutableStateOf(codigoBarras) }
    // The unit defaults to UN, and its value also decides how the stock and minimum are parsed at
    // save time.
    var unidade by remember { mutableStateOf("UN") }
    var preco by remember { mutableStateOf("") }
    var estoque by remember { mutableStateOf("") }
    var minimo by remember { mutableStateOf("") }
    var salvando by remember { mutableStateOf(false) }
    var erro by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()

    BackHandler(onBack = aoVoltar)

    fun salvar() {
        // Returns early on a second tap that lands before recomposition disables the button, so
        // only one create request runs at a time.
        if (salvando) return
        salvando = true; erro = null
        // Os números vão no formato do teclado: dinheiro "12,50", quantidade pela unidade.
        val modo = modoDaUnidade(unidade)
        val dados = JSONObject()
            .put("descricao", descricao.trim())
            .put("codigo_barras", codigo.trim())
            .put("unidade", unidade.trim())
            .put("preco_venda", Numero.paraPonte(Numero.deTexto(preco, ModoNumero.DINHEIRO), ModoNumero.DINHEIRO))
            .put("estoque", Numero.paraPonte(Numero.deTexto(estoque, modo), modo))
            .put("estoque_minimo", Numero.paraPonte(Numero.deTexto(minimo, modo), modo))
        scope.launch {
            try {
                val r = ponte("produto_criar", dados.toString())
                // Success hands the new id to aoSalvo, and a refusal shows the bridge's erro text;
                // finally resets salvando either way, so the button becomes usable again.
                if (r.getBoolean("ok")) aoSalvo(r.getString("id")) else erro = r.getString("erro")
            } catch (e: Exception) {
                erro = textoDeFalha(e)
            } finally {
                salvando = false
            }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // The subtitle shows the barcode that opened the screen, not the edited field, and a blank
        // one reads as a new product.
        TopoDaTela("Cadastrar produto", aoVoltar, if (codigoBarras.isBlank()) "Produto novo" else "Código $codigoBarras")
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Campo("Descrição", descricao) { descricao = it }
            Campo("Código de barras", codigo) { codigo = it }
            Campo("Unidade (UN, KG, L…)", unidade) { unidade = it }
            Campo("Preço de venda (R$)", preco, numero = true) { preco = it }
            Campo("Estoque agora", estoque, numero = true) { estoque = it }
            Campo("Estoque mínimo", minimo, numero = true) { minimo = it }
        }
        erro?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Only the description is checked before saving; the numeric fields may stay empty here.
        Button(
            onClick = { salvar() },
            modifier = Modifier.fillMaxWidth().height(56.dp),
            enabled = !salvando && descricao.isNotBlank(),
        ) { Text(if (salvando) "Salvando…" else "Salvar") }
    }
}

/** Campo do cadastro: o rótulo no alto e, quando [numero], o teclado de números. */
@Composable
private fun Campo(rotulo: String, valor: String, numero: Boolean = false, aoMudar: (String) -> Unit) {
    // Numeric fields get the decimal keyboard, and singleLine keeps Enter from adding a line break
    // to the value.
    OutlinedTextField(
        value = valor,
        onValueChange = aoMudar,
        modifier = Modifier.fillMaxWidth(),
        label = { Text(rotulo) },
        keyboardOptions = KeyboardOptions(keyboardType = if (numero) KeyboardType.Decimal else KeyboardType.Text),
        singleLine = true,
        colors = coresCampoBranco(),
    )
}
