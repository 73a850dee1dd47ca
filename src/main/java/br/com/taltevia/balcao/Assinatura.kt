/*
 * Shows the subscription screen: on first composition it asks `ponte` for the app's plans and the
 * account key, then draws plan cards, payment chips and action buttons from the returned JSON. The
 * chosen plan and payment method live in remembered state that `assinar` reads when the subscribe
 * button is pressed. `assinar` sends the request on the screen's coroutine scope and reports back
 * through the shared `enviando` and `recado` states. The account key section is drawn whether or
 * not the plans loaded, so its copy message needs its own place when the plans part is not shown.
 */
package br.com.taltevia.balcao

import android.content.ClipData
import android.content.ClipboardManager
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
fun TelaAssinatura(aoVoltar: () -> Unit, aoSincronizar: () -> Unit) {
    // Null means still loading; once loaded it holds either the plans response or a built failure
    // object, which gives the three branches below.
    val dados = remember { mutableStateOf<JSONObject?>(null) }
    val chave = remember { mutableStateOf("") }
    // The default code is selected before any card is tapped; if no plan carries this code, no
    // card shows as selected.
    val plano = remember { mutableStateOf("intermediario") }
    val forma = remember { mutableStateOf("pix") }
    // Disables the subscribe button while a request runs, and `assinar` checks it again so a
    // second tap sends nothing.
    val enviando = remember { mutableStateOf(false) }
    // A single message slot is shared by the subscribe result and the key copy, so each new
    // message replaces the one before it.
    val recado = remember { mutableStateOf<Pair<String, TipoRecado>?>(null) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current

    BackHandler(onBack = aoVoltar)

    // With a `Unit` key this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // A thrown error becomes an object shaped like a failed response, so the `ok` check below
        // covers both exceptions and answers with `ok` false.
        dados.value = runCatching {
            ponte("planos_do_app")
        }.getOrElse { erro -> JSONObject().put("ok", false).put("erro", textoDeFalha(erro)) }
        // Lê a chave da conta para mostrar e copiar; em falha fica vazia.
        chave.value = runCatching { ponte("minha_conta").optString("chave") }.getOrDefault("")
    }

    Column(
        modifier = Modifier
            .verticalScroll(rememberScrollState())
            .padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TopoDaTela(
            "Minha assinatura",
            aoVoltar,
            "Plano, pagamento e chave da conta",
        )

        val d = dados.value
        if (d == null) {
            Text("Consultando os planos…", color = textoSuave)
        } else if (!d.optBoolean("ok")) {
            RecadoNaTela(d.optString("erro"))
        } else {
            val assinatura = d.optJSONObject("assinatura")
            val mensagem = assinatura?.optString("mensagem").orEmpty()
            if (mensagem.isNotBlank()) {
                // `liberado` defaults to true when it is absent, so only an explicit false shows
                // the message as an error; any other case shows it as an alert.
                val tipo = if (assinatura != null && !assinatura.optBoolean("liberado", true)) {
                    TipoRecado.ERRO
                } else {
                    TipoRecado.ALERTA
                }
                RecadoNaTela(mensagem, tipo)
            }

            Text("ESCOLHA O PLANO", color = textoSuave, style = MaterialTheme.typography.labelMedium)
            // Unlike the `opt` reads, these `get` calls throw `JSONException` when a key is
            // missing, so an ok response must carry `planos`, and each plan must have `plano`,
            // `nome`, `preco` and `destaques`.
            val planos = d.getJSONArray("planos")
            planos.objetos().forEach { item ->
                val codigo = item.getString("plano")
                val selecionado = codigo == plano.value
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable(role = Role.RadioButton) { plano.value = codigo },
                    shape = RoundedCornerShape(16.dp),
                    color = if (selecionado) azulFundo else Color.White,
                    border = BorderStroke(
                        if (selecionado) 2.dp else 1.dp,
                        if (selecionado) azulBalcao else borda,
                    ),
                ) {
                    Column(
                        modifier = Modifier.padding(16.dp),
                        verticalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        Text(item.getString("nome"), style = MaterialTheme.typography.titleMedium)
                        // Exibe os preços como vieram, em texto.
                        val promocional = item.optString("promocional")
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(8.dp),
                            verticalAlignment = Alignment.Top,
                        ) {
                            // For example, `preco` "99,90" with `promocional` "79,90" shows a
                            // struck-through "R$ 99,90" and then "R$ 79,90/mês"; with a blank
                            // `promocional` only "R$ 99,90/mês" appears.
                            if (promocional.isNotBlank()) {
                                Text(
                                    text = "R$ ${item.getString("preco")}",
                                    color = textoSuave,
                                    textDecoration = TextDecoration.LineThrough,
                                )
                            }
                            Text(
                                text = "R$ ${promocional.ifBlank { item.getString("preco") }}/mês",
                                color = azulEscuro,
                                fontWeight = FontWeight.Bold,
                                fontFamily = fonteMono,
                            )
                        }
                        Text(item.getString("destaques"), style = MaterialTheme.typography.bodySmall)
                    }
                }
            }

            Text("COMO PAGAR", color = textoSuave, style = MaterialTheme.typography.labelMedium)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Each pair holds the code sent to `ponte` and the label shown on the chip.
                listOf("pix" to "Pix", "boleto" to "Boleto", "cartao" to "Cartão").forEach { (codigo, nome) ->
                    FilterChip(
                        selected = forma.value == codigo,
                        onClick = { forma.value = codigo },
                        label = { Text(nome) },
                    )
                }
            }

            // This shows the message only when the plans loaded; otherwise the key section shows
            // it.
            recado.value?.let { (texto, tipo) -> RecadoNaTela(texto, tipo) }

            // The click passes the state holders themselves, not their values, so `assinar` reads
            // the plan and payment method that are current when it runs.
            Button(
                onClick = {
                    assinar(scope, enviando, recado, plano, forma)
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                enabled = !enviando.value,
            ) {
                // Any code other than "master" is labelled Intermediário.
                val nome = if (plano.value == "master") "Master" else "Intermediário"
                Text(if (enviando.value) "Enviando o pedido…" else "Assinar o $nome")
            }

            OutlinedButton(
                onClick = aoSincronizar,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
            ) {
                Text("Atualizar o status com o escritório")
            }
        }

        // Chave da conta, mostrada só depois de carregada.
        if (chave.value.isNotBlank()) {
            Text("CHAVE DA CONTA", color = textoSuave, style = MaterialTheme.typography.labelMedium)
            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(16.dp),
                color = Color.White,
            ) {
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    Text(
                        "É com ela que você liga o Gestão num computador. Não mostre para quem não é da loja.",
                        style = MaterialTheme.typography.bodySmall,
                    )
                    Text(chave.value, fontWeight = FontWeight.Bold, fontFamily = fonteMono)
                    // The safe call skips setting the clip when no clipboard service is returned;
                    // the clip is labelled "Chave do Balcão".
                    TextButton(
                        onClick = {
                            val cm = context.getSystemService(ClipboardManager::class.java)
                            cm?.setPrimaryClip(ClipData.newPlainText("Chave do Balcão", chave.value))
                            recado.value = "Chave copiada." to TipoRecado.SUCESSO
                        },
                    ) { Text("Copiar chave") }
                    // Sem os planos, o recado da cópia aparece aqui.
                    if (d?.optBoolean("ok") != true) recado.value?.let { (texto, tipo) -> RecadoNaTela(texto, tipo) }
                }
            }
        }
    }
}

/**
 * Starts one subscribe request. It marks the screen as sending, clears the old message and
 * launches the call on `scope`, so a recomposition does not restart it. It then stores either the
 * response message or the error text in `recado`.
 */
private fun assinar(
    scope: CoroutineScope,
    enviando: MutableState<Boolean>,
    recado: MutableState<Pair<String, TipoRecado>?>,
    plano: MutableState<String>,
    forma: MutableState<String>,
) {
    // Repeated calls while a request is still running do nothing.
    if (enviando.value) return
    enviando.value = true
    // Clears the old result so it does not stay on screen while the new request runs.
    recado.value = null
    scope.launch {
        try {
            // The plan and payment values are read inside the coroutine, when the request is
            // actually sent.
            val r = ponte("assinar_plano", plano.value, forma.value)
            // An ok response shows its `mensagem` as success; any other response shows its `erro`
            // as an error.
            recado.value = if (r.optBoolean("ok")) {
                r.optString("mensagem") to TipoRecado.SUCESSO
            } else {
                r.optString("erro") to TipoRecado.ERRO
            }
        } catch (e: Exception) {
            // Thrown failures are turned into text by the same helper the loading step uses.
            recado.value = textoDeFalha(e) to TipoRecado.ERRO
        } finally {
            // Runs for every outcome, so the button is enabled again after a success, a failure or
            // an exception.
            enviando.value = false
        }
    }
}
