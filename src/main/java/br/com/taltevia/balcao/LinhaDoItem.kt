/*
 * Draws the cart row for the item at index, followed by a divider inset 16 dp on each side;
 * tapping the row writes that item into the shared itemAberto state.
 */
package br.com.taltevia.balcao

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.HorizontalDivider
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.json.JSONObject

// Linha do carrinho seguida de um divisor; tocar nela abre o item.
@Composable
fun LazyItemScope.LinhaDoItem(items: List<JSONObject>, itemAberto: MutableState<JSONObject?>, index: Int) {
  // Index must lie within items, or the lookup throws IndexOutOfBoundsException.
  val item = items[index]
  // The click lambda captures this row's item, so a tap opens the item that was drawn here.
  LinhaDoCarrinho(item) { itemAberto.value = item }
  HorizontalDivider(Modifier.padding(horizontal = 16.dp), color = Borda)
}
