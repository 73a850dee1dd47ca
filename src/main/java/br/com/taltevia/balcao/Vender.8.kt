package br.com.taltevia.balcao

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.json.JSONObject

/** Tela do recibo após a venda: troco, texto do recibo, recados e os botões de impressão e nova venda. */
// ──────────────────────────── Recibo da venda ────────────────────────────

@Composable
private fun ReciboDaVenda(
    recibo: JSONObject,
    trabalhando: Boolean,
    aviso: String?,
    aoNovaVenda: () -> Unit,
) {
    val context = LocalContext.current
    // Texto do recibo em estado: exibir e imprimir usam a mesma versão.
    val textoInicial = recibo.getString("recibo")
    // remember has no key, so recomposing with a different recibo keeps the first text until this
    // composable leaves the tree.
    val reciboTxt = remember { mutableStateOf(textoInicial) }
    val erro = remember { mutableStateOf<String?>(null) }
    val okImpressao = remember { mutableStateOf(false) }
    val alerta = remember { mutableStateOf(false) }
    val imprimindo = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()

    // Enquanto imprime/emite, o voltar fica bloqueado.
    BackHandler(enabled = imprimindoDaVenda(imprimindo)) { }

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TopoDaTela("Venda ${recibo.getString("numero")}", aoFechar = { fecharConclusao(trabalhando, aoNovaVenda, imprimindo) }, rotuloFechar = "Concluída")

        // weight(1f) lets the scrolling area take only the leftover height, keeping the messages
        // and buttons below always visible.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            CartaoDeTela(fundo = SucessoFundo, espacamento = 4) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(Icons.Filled.CheckCircle, contentDescription = null, modifier = Modifier.size(22.dp), tint = Sucesso)
                    Spacer(Modifier.width(8.dp))
                    Text("Venda concluída", style = MaterialTheme.typography.titleMedium, color = Sucesso)
                }
                // The change block is hidden only when troco is exactly the string "0,00". Any
                // other formatting, such as "0.00", still shows the block.
                if (recibo.getString("troco") != "0,00") {
                    Text("Troco", style = MaterialTheme.typography.labelLarge, color = Sucesso)
                    Text("R$ ${recibo.getString("troco")}", fontFamily = FonteMono, fontWeight = FontWeight.Bold, fontSize = 34.sp, color = Sucesso)
                }
            }

            CartaoDeTela(espacamento = 0) {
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

        aviso?.let { RecadoNaTela(it) }
        // Message type: ERRO when the print did not succeed, ALERTA when it succeeded with an
        // alert flag, otherwise SUCESSO. It appears only when erroDaVenda returns text.
        erroDaVenda(erro)?.let { RecadoNaTela(it, if (!sucessoDaVenda(okImpressao)) TipoRecado.ERRO else if (alertaDaVenda(alerta)) TipoRecado.ALERTA else TipoRecado.SUCESSO) }
        if (imprimindoDaVenda(imprimindo)) Text("Aguarde terminar a impressão/emissão…", style = MaterialTheme.typography.bodySmall)

        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // The three buttons split the row equally; ellipsis keeps labels on one line on narrow
            // screens.
            OutlinedButton(
                onClick = { imprimirRecibo(scope, imprimindo, context, erro, okImpressao, alerta) },
                modifier = Modifier.weight(1f).height(48.dp),
                enabled = !imprimindoDaVenda(imprimindo),
                contentPadding = PaddingValues(horizontal = 8.dp),
            ) { Text("Imprimir", maxLines = 1, overflow = TextOverflow.Ellipsis) }
            // Only the 2ª via receives reciboTxt; Imprimir works without the displayed text.
            OutlinedButton(
                onClick = { imprimirVia(scope, imprimindo, context, erro, okImpressao, alerta, reciboTxt) },
                modifier = Modifier.weight(1f).height(48.dp),
                enabled = !imprimindoDaVenda(imprimindo),
                contentPadding = PaddingValues(horizontal = 8.dp),
            ) { Text("2ª via", maxLines = 1, overflow = TextOverflow.Ellipsis) }
            // Abrir stays enabled during printing, unlike the two print buttons.
            OutlinedButton(
                onClick = { abrirRecibo(context, reciboTxt) },
                modifier = Modifier.weight(1f).height(48.dp),
                contentPadding = PaddingValues(horizontal = 8.dp),
            ) { Text("Abrir", maxLines = 1, overflow = TextOverflow.Ellipsis) }
        }

        // Blocked while a new sale is starting or a print is in progress, so the receipt isn't
        // abandoned mid-print.
        Button(onClick = aoNovaVenda, enabled = !trabalhando && !imprimindoDaVenda(imprimindo), modifier = Modifier.fillMaxWidth().height(56.dp)) {
            Text(if (trabalhando) "Começando…" else "Nova venda")
        }
    }
}
