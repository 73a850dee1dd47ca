package br.com.taltevia.balcao

import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * Botão que aciona [cancelarVenda]. Fica desabilitado enquanto o cancelamento
 * está em andamento.
 */
@Composable
internal fun botaoCancelarVenda(
    scope: kotlinx.coroutines.CoroutineScope,
    cancelando: MutableState<Boolean>,
    idVenda: MutableState<String>,
    resultado: MutableState<JSONObject?>,
    processando: MutableState<Boolean>,
    sucesso: MutableState<Boolean>
) {
    Button(
        onClick = { cancelarVenda(scope, cancelando, idVenda, resultado, processando, sucesso) },
        enabled = !estaCancelando(cancelando)
    ) {
        Text(text = if (estaCancelando(cancelando)) "Cancelando…" else "Cancelar venda")
    }
}

/** Fecha a tela; fica desabilitado enquanto um cancelamento está em andamento. */
@Composable
internal fun botaoFecharTela(visivel: MutableState<Boolean>, cancelando: MutableState<Boolean>) {
    // Disabled during cancellation, so the screen cannot close while it runs.
    TextButton(
        onClick = { definirVisivel(visivel, false) },
        enabled = !estaCancelando(cancelando)
    ) {
        textoBotaoFechar()
    }
}

/**
 * Chama "venda_pagar" com o ID da venda e o valor; ao concluir, limpa a venda
 * atual.
 */
internal fun pagarVenda(
    venda: JSONObject,
    idVenda: MutableState<String>,
    vendaAtual: MutableState<JSONObject?>,
    scope: kotlinx.coroutines.CoroutineScope,
    processando: MutableState<Boolean>,
    erro: MutableState<String>,
    resultado: MutableState<JSONObject?>
) {
    // getString throws if "valor" is missing, so "venda_pagar" is never called in that case.
    val valor = venda.getString("valor")
    // The current sale is cleared only in the callback, not before the call.
    chamar(
        scope, processando, erro, resultado, "venda_pagar",
        arrayOf(lerIdVenda(idVenda), valor)
    ) { definirVendaAtual(vendaAtual, null) }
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
    val termo = remember { mutableStateOf("") }
    val clientes = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val buscou = remember { mutableStateOf(false) }
    val erro = remember { mutableStateOf<String?>(null) }
    val fechando = remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    // Keyed on the term, so each change cancels the running effect; together with the delay below,
    // only the term that stays unchanged for 300 ms is searched.
    LaunchedEffect(termoTexto(termo)) {
        val busca = termoTexto(termo).trim()
        // Short terms clear the list and the searched flag, so results from an earlier term are
        // not shown, and no request is made.
        if (busca.length < 2) { definirClientes(clientes, emptyList()); definirBuscou(buscou, false); return@LaunchedEffect }
        // Espera o termo parar de mudar antes de buscar
        delay(300)
        // On failure only the error is set; the previous client list and searched flag stay as
        // they were.
        try { val r = ponte("venda_clientes", arrayOf(busca)); val a = r.getJSONArray("clientes"); definirClientes(clientes, objetos(a)); definirBuscou(buscou, true); definirErro(erro, null) } catch (e: Exception) { definirErro(erro, textoDeFalha(e)) }
    }
    AlertDialog(
        onDismissRequest = { aoFecharDialogo(aoFechar, fechando) },
        confirmButton = { botoesDialogo(aoFechar, fechando) },
        title = { tituloDialogo() },
        text = { conteudoDialogo(scope, aoEscolher, termo, fechando, erro, buscou, clientes) }
    )
}
