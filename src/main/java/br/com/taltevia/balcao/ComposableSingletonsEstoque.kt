/*
 * Fixed composable lambdas for the stock screen: scanner and search icons, a search hint, and
 * labels for a photo-removal prompt and stock actions. Each is an object field built once, so
 * every use shares the same lambda instance.
 */
package br.com.taltevia.balcao

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Lambdas composable fixas usadas na tela de Estoque. */
internal object ComposableSingletonsEstoque {
    internal val iconeBipar: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.QrCodeScanner, "Bipar com a câmera", tint = azulBalcao)
    }
    internal val textoBuscaProduto: @Composable () -> Unit = @Composable {
        Text("Buscar por nome ou código")
    }
    internal val iconeBusca: @Composable () -> Unit = @Composable {
        // A null contentDescription marks the icon as decorative, so accessibility services skip
        // it, unlike the described scanner icons.
        Icon(Icons.Filled.Search, contentDescription = null, tint = textoSuave)
    }
    internal val iconeBiparParaBuscar: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.QrCodeScanner, "Bipar para buscar", tint = azulBalcao)
    }
    internal val tituloRemoverFoto: @Composable () -> Unit = @Composable {
        Text("Remover a foto?")
    }
    internal val avisoRemoverFoto: @Composable () -> Unit = @Composable {
        Text("O produto fica sem foto no app e no Gestão. Dá para colocar outra depois.")
    }
    /**
     * The RowScope receiver lets these labels go into slots typed RowScope.() -> Unit, such as
     * Material3 Button content, while the plain lambdas above fit slots without a receiver.
     */
    internal val textoRemover: @Composable RowScope.() -> Unit = @Composable {
        Text("Remover")
    }
    internal val textoCancelar: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancelar")
    }
    internal val textoMudarPreco: @Composable RowScope.() -> Unit = @Composable {
        Text("Mudar preço")
    }
    internal val textoAjustarEstoque: @Composable RowScope.() -> Unit = @Composable {
        Text("Ajustar estoque")
    }
}
