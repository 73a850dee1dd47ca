package br.com.taltevia.balcao

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.height
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

private fun cancelarVenda(
    scope: CoroutineScope,
    trabalhando: MutableState<Boolean>,
    aviso: MutableState<String?>,
    situacao: MutableState<JSONObject?>,
    confirmandoCancelar: MutableState<Boolean>,
    pagando: MutableState<Boolean>,
) {
    // The flag is set before launch, so a second tap that arrives before the coroutine starts is
    // rejected here.
    if (trabalhando.value) return
    trabalhando.value = true
    aviso.value = null
    scope.launch {
        try {
            val resultado = ponte("venda_cancelar")
            // The status is reloaded after cancelling. If either call throws, the confirmation and
            // payment flags keep their old values and only the failure text is shown.
            situacao.value = ponte("venda_situacao")
            confirmandoCancelar.value = false
            pagando.value = false
            val mensagem = resultado.optString("aviso")
            // A blank notice becomes null, so no empty message is shown.
            aviso.value = if (mensagem.isBlank()) null else mensagem
        } catch (e: Exception) {
            aviso.value = textoDeFalha(e)
        } finally {
            // The flag is cleared on success and on failure, or the screen would stay locked.
            trabalhando.value = false
        }
    }
}

private fun novaVenda(
    venda: MutableState<JSONObject?>,
    pagando: MutableState<Boolean>,
    texto: MutableState<String>,
    scope: CoroutineScope,
    trabalhando: MutableState<Boolean>,
    aviso: MutableState<String?>,
    situacao: MutableState<JSONObject?>,
) = chamar(scope, trabalhando, aviso, situacao, "venda_iniciar", emptyArray()) {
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
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("Lançados", style = MaterialTheme.typography.titleMedium, modifier = Modifier.weight(1f))
        TextButton(
            enabled = !trabalhando.value,
            onClick = {
                chamar(scope, trabalhando, aviso, situacao, "venda_tirar_pagamentos", emptyArray())
            },
            modifier = Modifier.height(48.dp),
            colors = ButtonDefaults.textButtonColors(contentColor = Perigo),
        ) { Text("desfazer") }
    }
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
    // This path sets no busy flag of its own; it only touches local state.
    if (trabalhando.value) return
    aviso.value = null
    // optBoolean yields false when the key is absent, so such a payment counts as non-credit.
    if (pagamento.optBoolean("e_crediario")) {
        val cliente = venda.getString("cliente")
        if (cliente.isBlank()) {
            // The chosen payment is held aside until a client is set.
            pagamentoAguardandoCliente.value = pagamento
            precisaCliente.value = true
        } else {
            pagamentoSelecionado.value = pagamento
        }
    } else {
        pagamentoSelecionado.value = pagamento
    }
}
