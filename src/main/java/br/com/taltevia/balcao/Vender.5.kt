package br.com.taltevia.balcao

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * All state is hoisted. The caller owns it, and escolhendo locks both typing and picking.
 */
@Composable
private fun conteudoDialogoCliente(
    scope: CoroutineScope,
    onEscolhido: (JSONObject) -> Unit,
    texto: MutableState<String>,
    escolhendo: MutableState<Boolean>,
    erro: MutableState<String?>,
    carregando: MutableState<Boolean>,
    encontrados: MutableState<List<JSONObject>>,
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start,
    ) {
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

        // Trimmed, so "  a " counts as one character. The list below still renders whatever
        // encontrados holds.
        if (texto.value.trim().length < 2) {
            Text("Digite ao menos 2 letras ou números.", style = MaterialTheme.typography.bodySmall)
        } else if (carregando.value && encontrados.value.isEmpty()) {
            Text("Nenhum cliente encontrado.", style = MaterialTheme.typography.bodySmall)
        }

        androidx.compose.foundation.lazy.LazyColumn(
            modifier = Modifier.fillMaxWidth().heightIn(max = 320.dp),
        ) {
            // Keys come from each item's "id". getString throws when it is missing, and Compose
            // rejects duplicate keys, so ids must be present and unique within the list.
            items(encontrados.value, key = { it.getString("id") }) { item ->
                Card(
                    modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp),
                    onClick = {
                        // Um clique só: a flag é marcada de forma síncrona, antes da corrotina
                        // subir. Cliques rápidos (duplo toque) caem no `if` e são ignorados.
                        if (escolhendo.value) return@Card
                        escolhendo.value = true
                        erro.value = null
                        scope.launch {
                            try {
                                val r = ponte("venda_cliente", arrayOf(item.getString("id")))
                                // A reply carrying "erro" is shown, and the dialog stays open for
                                // another pick. Only other replies reach onEscolhido.
                                if (r.has("erro")) {
                                    erro.value = r.getString("erro")
                                } else {
                                    onEscolhido(r)
                                }
                            } catch (c: Exception) {
                                erro.value = c.textoDeFalha()
                            } finally {
                                // Reset in finally so the field and cards unlock after success, an
                                // "erro" reply, an exception or cancellation alike.
                                escolhendo.value = false
                            }
                        }
                    },
                ) {
                    Column(modifier = Modifier.padding(10.dp)) {
                        Text(item.getString("nome"))
                        // optString gives an empty string when the key is absent, so items without
                        // a document show only the name.
                        val doc = item.optString("documento")
                        if (doc.isNotBlank()) {
                            Text(doc, style = MaterialTheme.typography.bodySmall)
                        }
                    }
                }
            }
        }

        if (escolhendo.value) {
            Text("Escolhendo…", style = MaterialTheme.typography.bodySmall)
        }
    }
}
