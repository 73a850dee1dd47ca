/*
 * Shows the stock tab: a search field, the products matching it, buttons into the counting, entry
 * and shopping-list flows, and a register button. The LaunchedEffect keyed on busca is the only
 * writer of produtos and reruns on every change of the search text. A camera read writes the code
 * into both busca and codigoLido. That lets the no-match branch offer to register exactly that
 * code. LinhaDeProduto, DivisoriaDaLista and coresCampoBranco are the shared row, divider and
 * field colours of the stock lists and fields.
 */
package br.com.taltevia.balcao

import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextFieldColors
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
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
import kotlinx.coroutines.CancellationException
import org.json.JSONObject

/**
 * ESTOQUE — a aba dos produtos: a lista com busca (nome, código ou o código bipado) e os
 * caminhos do estoque: ficha, bipar, contagem, entrada, lista de compras e cadastro.
 */
@Composable
fun TelaEstoque(
    aoAbrirFicha: (String) -> Unit,
    aoBipar: () -> Unit,
    aoContagem: () -> Unit,
    aoEntrada: () -> Unit,
    aoListaCompras: () -> Unit,
    aoCadastrar: () -> Unit,
    aoVoltar: () -> Unit,
    naAba: Boolean,
    aoCadastrarCodigo: (String) -> Unit,
) {
    var busca by remember { mutableStateOf("") }
    var produtos by remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // carregado is false only until the first query ends, whether it succeeded or failed. Later
    // searches keep the previous list on screen until the new one replaces it.
    var carregado by remember { mutableStateOf(false) }
    var falha by remember { mutableStateOf<String?>(null) }
    // lendoCodigo shows the scanner overlay; the scanner's close callback sets it back to false.
    var lendoCodigo by remember { mutableStateOf(false) }
    // O último código lido pela câmera: se a busca por ele não achar nada, dá para cadastrá-lo.
    var codigoLido by remember { mutableStateOf("") }

    // Cada tecla cancela a consulta anterior; só a última vale.
    LaunchedEffect(busca) {
        // The previous error is cleared before querying, so a successful retry removes it.
        falha = null
        try {
            produtos = ponte("estoque_lista", busca).getJSONArray("produtos").objetos()
        } catch (e: CancellationException) {
            // Cancellation is rethrown. Caught by the generic branch below, a search that was
            // merely replaced would show an error and empty the list.
            throw e
        } catch (e: Exception) {
            falha = textoDeFalha(e)
            // On failure the list is emptied, so one of the empty-state branches shows under the
            // error text.
            produtos = emptyList()
        }
        // Set after either outcome, so a failed first load does not leave the loading message on
        // screen.
        carregado = true
    }

    if (lendoCodigo) {
        // A read fills the search, which restarts the query. It also records the code, so a miss
        // can offer to register it.
        LeitorDeCodigo("Bipar para buscar", true, { busca = it; codigoLido = it }, { lendoCodigo = false })
    }

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Inside the tab there is no back arrow, so a plain header row replaces TopoDaTela. Both
        // headers carry the same scan button, wired to aoBipar.
        if (naAba) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("Estoque", modifier = Modifier.weight(1f), style = MaterialTheme.typography.headlineMedium)
                IconButton(onClick = aoBipar, content = ComposableSingletonsEstoque.iconeBipar)
            }
        } else {
            TopoDaTela("Estoque", aoVoltar, acao = { IconButton(onClick = aoBipar, content = ComposableSingletonsEstoque.iconeBipar) })
        }

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Three equal-width buttons; the small horizontal padding and maxLines = 1 keep each
            // label on one line within a third of the row.
            for ((rotulo, acao) in listOf("Contagem" to aoContagem, "Entrada" to aoEntrada, "Compras" to aoListaCompras)) {
                OutlinedButton(
                    onClick = acao,
                    modifier = Modifier.weight(1f).height(48.dp),
                    contentPadding = PaddingValues(horizontal = 4.dp),
                ) { Text(rotulo, maxLines = 1) }
            }
        }

        // The trailing icon opens the scanner on this screen to fill the search, separate from the
        // header's aoBipar.
        OutlinedTextField(
            value = busca,
            onValueChange = { busca = it },
            modifier = Modifier.fillMaxWidth(),
            placeholder = ComposableSingletonsEstoque.textoBuscaProduto,
            leadingIcon = ComposableSingletonsEstoque.iconeBusca,
            trailingIcon = {
                IconButton(onClick = { lendoCodigo = true }, content = ComposableSingletonsEstoque.iconeBiparParaBuscar)
            },
            shape = RoundedCornerShape(16.dp),
            colors = coresCampoBranco(),
            singleLine = true,
        )

        // The error text sits above the list area, so it shows together with whichever branch
        // below is chosen.
        falha?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        when {
            // when takes the first matching case: still loading, nothing with an empty search, no
            // match for a typed search, then the list. For example, busca "arroz" with zero
            // results skips the second case because busca is not blank, and lands on the third.
            !carregado -> Text("Lendo os produtos…", modifier = Modifier.weight(1f), color = TextoSuave)
            produtos.isEmpty() && busca.isBlank() -> Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())
            ) {
                TelaVazia(
                    Pose.EXPLICANDO,
                    "Nenhum produto ainda",
                    "Cadastre o primeiro produto ou sincronize com o Gestão.",
                )
            }
            produtos.isEmpty() -> Column(
                modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The title quotes the trimmed search, so trailing spaces typed by hand do not
                // show.
                TelaVazia(Pose.INVESTIGANDO, "Nada com “${busca.trim()}”", "Confira o nome ou bipe o código.")
                // Um código bipado que o sistema não conhece pode ser cadastrado na hora.
                if (busca == codigoLido) {
                    Button(
                        onClick = { aoCadastrarCodigo(codigoLido) },
                        modifier = Modifier.fillMaxWidth().height(56.dp),
                        content = ComposableSingletonsBiparKt.cadastrarEsteCodigo,
                    )
                }
            }
            else -> LazyColumn(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .clip(RoundedCornerShape(16.dp))
                    .background(Color.White),
            ) {
                // The "id" values must be unique: Compose rejects duplicate keys in a lazy list.
                items(
                    produtos.size,
                    key = EstoqueItemChave({ _, p -> (p as JSONObject).getString("id") }, produtos),
                    contentType = EstoqueItemTipo(produtos),
                ) { i -> EstoqueItemConteudo(this, i, produtos, aoAbrirFicha) }
            }
        }

        // Registers without a code, unlike the no-match button, which passes codigoLido to
        // aoCadastrarCodigo.
        Button(
            onClick = aoCadastrar,
            modifier = Modifier.fillMaxWidth().height(56.dp),
        ) { Text("Cadastrar produto") }
    }
}

/**
 * Uma linha de produto das listas do estoque: [nome] e [codigo] à esquerda; à direita o número
 * [direita] com [sub] (a unidade) na [corBotao] e, embaixo, o [rotuloBotao]. Tocar chama [acao].
 */
@Composable
fun LinhaDeProduto(
    nome: String,
    codigo: String,
    direita: String,
    sub: String = "",
    corBotao: Color,
    rotuloBotao: String = "",
    acao: (() -> Unit)? = null,
) {
    // The click modifier is added only when acao is given, so rows without an action are not
    // announced as buttons. It comes before padding, so the whole padded row is the touch area.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (acao != null) Modifier.clickable(role = Role.Button, onClick = acao) else Modifier)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            // Names wrap to two lines and then end with an ellipsis; the code below is one small,
            // muted line.
            Text(nome, style = MaterialTheme.typography.titleMedium, maxLines = 2, overflow = TextOverflow.Ellipsis)
            Text(codigo, color = TextoSuave, style = MaterialTheme.typography.bodySmall)
        }
        Spacer(Modifier.width(12.dp))
        Column(horizontalAlignment = Alignment.End) {
            // Number and unit share one bold monospace line in corBotao. For example, "12" with
            // sub "KG" gives "12 KG", and with sub blank only "12" shows.
            Text(
                if (sub.isBlank()) direita else "$direita $sub",
                color = corBotao,
                fontFamily = fonteMono,
                fontWeight = FontWeight.Bold,
                fontSize = 16.sp,
            )
            // The label under the number appears only when rotuloBotao has text.
            if (rotuloBotao.isNotBlank()) {
                Text(rotuloBotao, color = corBotao, style = MaterialTheme.typography.labelMedium)
            }
        }
    }
}

/** O divisor entre as linhas de uma lista branca. */
@Composable
fun DivisoriaDaLista() {
    // The horizontal padding keeps the line inset from the edges of the white list.
    HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = borda)
}

/** Cores do campo de texto branco das telas do estoque (busca, código). */
@Composable
fun coresCampoBranco(): TextFieldColors = OutlinedTextFieldDefaults.colors(
    focusedContainerColor = Color.White,
    unfocusedContainerColor = Color.White,
    focusedBorderColor = AzulBalcao,
    unfocusedBorderColor = Borda,
)
