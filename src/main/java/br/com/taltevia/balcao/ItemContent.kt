/*
 * Draws one client row of a lazy list from the JSONObject at the given index, showing the name and
 * a secondary line built from the document and phone. Tapping the row hands the client's id to
 * dialogoClienteEscolher, together with the scope, shared state flags and callback the class
 * holds.
 */
package br.com.taltevia.balcao

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

/** Linha da lista de clientes: nome, documento e telefone; um toque escolhe o cliente. */
class ItemContent(
    private val items: List<Any>,
    private val escopo: CoroutineScope,
    private val aoEscolher: (JSONObject) -> Unit,
    private val salvando: MutableState<Boolean>,
    private val erro: MutableState<String?>
) {
    @Composable
    operator fun LazyItemScope.invoke(index: Int) {
        // Every entry in items must be a JSONObject with the keys read below, or this cast or
        // getString throws.
        val cliente = items[index] as JSONObject
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clickable(enabled = !salvando.value) {
                    // The row can't be tapped while salvando is true.
                    dialogoClienteEscolher(escopo, salvando, erro, aoEscolher, cliente.getString("id"))
                }
                .padding(vertical = 12.dp)
        ) {
            Text(cliente.getString("nome"), style = MaterialTheme.typography.titleMedium)
            // Blank fields are dropped before joining, so document "123" with phone "" gives
            // "123", and both filled give "123 · 9999".
            val secundario = listOfNotNull(
                cliente.getString("documento").ifBlank { null },
                cliente.getString("telefone").ifBlank { null }
            ).joinToString(" · ")
            // When both fields are blank the joined string is empty and no second line is drawn.
            if (secundario.isNotBlank()) {
                Text(secundario, style = MaterialTheme.typography.bodySmall)
            }
        }
        HorizontalDivider()
    }
}
