/*
 * Keeps the entry screen's fixed code prompt, scan icon and change-quantity label as composable
 * lambdas that are built once and reused.
 */
package br.com.taltevia.balcao

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Fixed composable lambdas used by the stock entry screen.
object ComposableSingletonsEntrada {
  internal val textoCodigoProduto: @Composable () -> Unit = { -> Text(text = "Código ou código de barras") }
  /**
   * Same icon, description and tint as the counting screen's scan icon, but held here as a
   * separate instance.
   */
  internal val iconeBipar: @Composable () -> Unit = { -> Icon(imageVector = Icons.Outlined.QrCodeScanner, contentDescription = "Bipar com a câmera", tint = azulBalcao) }
  internal val textoMudarQuantidade: @Composable RowScope.() -> Unit = { -> Text(text = "Mudar quantidade") }
}
