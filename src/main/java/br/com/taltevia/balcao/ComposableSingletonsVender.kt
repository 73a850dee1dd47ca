/*
 * Holds fixed Compose content for the sale screen as lambda values on one object, so each label,
 * icon and icon-with-text row is built once and the same instance is passed wherever it is used.
 * Values typed with a RowScope receiver can only be invoked inside a slot that supplies a row
 * scope, such as Material 3 button content, while the plain ones fit any composable slot. None of
 * them take parameters, so each always draws the same thing.
 */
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
     * Same wording as tituloCancelarVenda, but the two are not interchangeable: this one needs a
     * RowScope receiver and that one takes none.
     */
    internal val textoCancelarVenda: @Composable RowScope.() -> Unit =
        { Text("Cancelar venda") }

    internal val textoCodigoOuNome: @Composable () -> Unit =
        { Text("Código ou nome") }

    /**
     * Tinted with azulBalcao, unlike the other icons here, which use the default content color.
     */
    internal val iconeBipar: @Composable () -> Unit =
        { Icon(Icons.Outlined.QrCodeScanner, contentDescription = "Bipar com a câmera", tint = azulBalcao) }

    internal val iconeIncluirNoCarrinho: @Composable RowScope.() -> Unit =
        { Icon(Icons.Filled.Add, contentDescription = "Incluir no carrinho") }

    internal val textoGelada: @Composable () -> Unit =
        { Text("Gelada") }

    internal val textoNatural: @Composable () -> Unit =
        { Text("Natural") }

    internal val textoPagamento: @Composable RowScope.() -> Unit =
        { Text("Pagamento") }

    internal val textoTirarTodos: @Composable RowScope.() -> Unit =
        { Text("Tirar todos") }

    internal val textoMostrarQr: @Composable () -> Unit =
        { Text("Mostrar QR antes de lançar") }

    /**
     * Identical in type and text to textoCancelarDialogo, but it is a separate value, so editing
     * one leaves the other unchanged.
     */
    internal val textoCancelar: @Composable RowScope.() -> Unit =
        { Text("Cancelar") }

    internal val textoContinuarVendendo: @Composable RowScope.() -> Unit =
        { Text("Continuar vendendo") }

    internal val tituloCancelarVenda: @Composable () -> Unit =
        { Text("Cancelar venda") }

    internal val textoDescartarVenda: @Composable () -> Unit =
        { Text("Os itens e pagamentos desta venda serão descartados. Cancelar mesmo?") }

    internal val textoCancelarDialogo: @Composable RowScope.() -> Unit =
        { Text("Cancelar") }

    internal val tituloEscolherCliente: @Composable () -> Unit =
        { Text("Escolher cliente") }

    internal val textoNomeCpfTelefone: @Composable () -> Unit =
        { Text("Nome, CPF ou telefone") }

    internal val textoFechar: @Composable RowScope.() -> Unit =
        { Text("Fechar") }

    /**
     * contentDescription is null, so accessibility services announce only the Text beside the
     * icon. maxLines = 1 keeps the label from wrapping in a narrow row. The 18dp icon and 6dp gap
     * are repeated in conteudoNfce and conteudoEnviar, so change all three together to keep them
     * aligned.
     */
    internal val conteudoImprimir: @Composable RowScope.() -> Unit =
        {
          Icon(Icons.Filled.Print, contentDescription = null, modifier = Modifier.size(18.dp))
          Spacer(modifier = Modifier.width(6.dp))
          Text("Imprimir", maxLines = 1)
        }

    internal val conteudoNfce: @Composable RowScope.() -> Unit =
        {
          Icon(Icons.Filled.Receipt, contentDescription = null, modifier = Modifier.size(18.dp))
          Spacer(modifier = Modifier.width(6.dp))
          Text("NFC-e", maxLines = 1)
        }

    internal val conteudoEnviar: @Composable RowScope.() -> Unit =
        {
          Icon(Icons.Filled.Share, contentDescription = null, modifier = Modifier.size(18.dp))
          Spacer(modifier = Modifier.width(6.dp))
          Text("Enviar", maxLines = 1)
        }
}
