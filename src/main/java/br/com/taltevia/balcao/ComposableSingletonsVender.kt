package br.com.taltevia.balcao

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Receipt
import androidx.compose.material.icons.filled.Share
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared, state-free composable contents used by the sale screen (Vender.kt).
internal object ComposableSingletonsVenderKt {

    /**
     * Holds no state, so a single instance is reused wherever it is placed.
     */
    internal val `lambda$561587983`: @Composable RowScope.() -> Unit =
        { Text("Cancelar venda") }

    internal val `lambda$1921851068`: @Composable () -> Unit =
        { Text("Código ou nome") }

    /**
     * The description is the only spoken label for this icon-only content. The tint overrides the
     * surrounding content color.
     */
    internal val `lambda$-2050183332`: @Composable () -> Unit =
        { Icon(Icons.Outlined.QrCodeScanner, contentDescription = "Bipar com a câmera", tint = azulBalcao) }

    internal val `lambda$1297747493`: @Composable RowScope.() -> Unit =
        { Icon(Icons.Filled.Add, contentDescription = "Incluir no carrinho") }

    internal val `lambda$-1406250658`: @Composable () -> Unit =
        { Text("Gelada") }

    internal val `lambda$-1625559161`: @Composable () -> Unit =
        { Text("Natural") }

    internal val `lambda$-1019537296`: @Composable RowScope.() -> Unit =
        { Text("Pagamento") }

    internal val `lambda$-1218904343`: @Composable RowScope.() -> Unit =
        { Text("Tirar todos") }

    internal val `lambda$681992068`: @Composable () -> Unit =
        { Text("Mostrar QR antes de lançar") }

    internal val `lambda$968701956`: @Composable RowScope.() -> Unit =
        { Text("Cancelar") }

    internal val `lambda$-485683317`: @Composable RowScope.() -> Unit =
        { Text("Continuar vendendo") }

    /**
     * Same text as the RowScope value above, but with no receiver, so it fits slots typed () ->
     * Unit. The two are not interchangeable.
     */
    internal val `lambda$-644669872`: @Composable () -> Unit =
        { Text("Cancelar venda") }

    internal val `lambda$-1285756015`: @Composable () -> Unit =
        { Text("Os itens e pagamentos desta venda serão descartados. Cancelar mesmo?") }

    internal val `lambda$-1969660353`: @Composable RowScope.() -> Unit =
        { Text("Cancelar") }

    internal val `lambda$144995718`: @Composable () -> Unit =
        { Text("Escolher cliente") }

    internal val `lambda$-1866997929`: @Composable () -> Unit =
        { Text("Nome, CPF ou telefone") }

    internal val `lambda$-1778140461`: @Composable RowScope.() -> Unit =
        { Text("Fechar") }

    /**
     * The icon has no content description because the Text beside it already names the action for
     * screen readers. maxLines = 1 keeps the label on one line inside the row. The next two values
     * repeat this 18 dp icon and 6 dp gap layout.
     */
    internal val `lambda$1668970897`: @Composable RowScope.() -> Unit =
        {
          Icon(Icons.Filled.Print, contentDescription = null, modifier = Modifier.size(18.dp))
          Spacer(modifier = Modifier.width(6.dp))
          Text("Imprimir", maxLines = 1)
        }

    internal val `lambda$1575847752`: @Composable RowScope.() -> Unit =
        {
          Icon(Icons.Filled.Receipt, contentDescription = null, modifier = Modifier.size(18.dp))
          Spacer(modifier = Modifier.width(6.dp))
          Text("NFC-e", maxLines = 1)
        }

    internal val `lambda$-429643127`: @Composable RowScope.() -> Unit =
        {
          Icon(Icons.Filled.Share, contentDescription = null, modifier = Modifier.size(18.dp))
          Spacer(modifier = Modifier.width(6.dp))
          Text("Enviar", maxLines = 1)
        }
}
