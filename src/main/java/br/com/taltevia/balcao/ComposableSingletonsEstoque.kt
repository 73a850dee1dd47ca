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
    /**
     * Each lambda captures nothing, so one shared instance serves every recomposition. A lambda
     * that needs screen state cannot live in this object.
     */
    internal val lambda2115294941: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.QrCodeScanner, "Bipar com a câmera", tint = azulBalcao)
    }
    internal val lambda2127468307: @Composable () -> Unit = @Composable {
        Text("Buscar por nome ou código")
    }
    internal val lambda1240744236: @Composable () -> Unit = @Composable {
        // A null description marks this icon as decorative, so screen readers skip it.
        Icon(Icons.Filled.Search, contentDescription = null, tint = textoSuave)
    }
    internal val lambda1066631245: @Composable () -> Unit = @Composable {
        Icon(Icons.Outlined.QrCodeScanner, "Bipar para buscar", tint = azulBalcao)
    }
    internal val lambda597410158: @Composable () -> Unit = @Composable {
        Text("Remover a foto?")
    }
    internal val lambda389172531: @Composable () -> Unit = @Composable {
        Text("O produto fica sem foto no app e no Gestão. Dá para colocar outra depois.")
    }
    /**
     * The RowScope receiver matches the content slot of Material 3 buttons.
     */
    internal val lambda1798596094: @Composable RowScope.() -> Unit = @Composable {
        Text("Remover")
    }
    internal val lambda1686914835: @Composable RowScope.() -> Unit = @Composable {
        Text("Cancelar")
    }
    internal val lambda1776014388: @Composable RowScope.() -> Unit = @Composable {
        Text("Mudar preço")
    }
    internal val lambda19350066: @Composable RowScope.() -> Unit = @Composable {
        Text("Ajustar estoque")
    }
}
