/*
 * Each val keeps one parameterless composable lambda that draws fixed text or an icon. The lambda
 * is built once and reused rather than recreated on each recomposition. Two take a RowScope
 * receiver for row-scoped content slots.
 */
package br.com.taltevia.balcao

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Fixed composable lambdas used by the counting screen.
object ComposableSingletonsContagem {
  internal val textoBuscaProduto: @Composable () -> Unit = { -> Text(text = "Buscar por nome ou código") }
  /**
   * The null description leaves the search icon unannounced by screen readers, unlike the scan
   * icon below, which is read aloud.
   */
  internal val iconeBusca: @Composable () -> Unit = { -> Icon(imageVector = Icons.Filled.Search, contentDescription = null, tint = textoSuave) }
  internal val iconeBipar: @Composable () -> Unit = { -> Icon(imageVector = Icons.Outlined.QrCodeScanner, contentDescription = "Bipar com a câmera", tint = azulBalcao) }
  /**
   * The RowScope receiver lets this lambda fill a slot whose content runs inside a row.
   */
  internal val textoDescartar: @Composable RowScope.() -> Unit = { -> Text(text = "Descartar", color = perigo) }
  internal val tituloDescartar: @Composable () -> Unit = { -> Text(text = "Descartar a contagem?") }
  internal val avisoDescartar: @Composable () -> Unit = { -> Text(text = "Tudo o que foi contado até agora será esquecido. O estoque não muda.") }
  internal val textoContinuarContando: @Composable RowScope.() -> Unit = { -> Text(text = "Continuar contando") }
}
