package br.com.taltevia.balcao

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Lambdas composable fixas usadas na tela de Fiado. */
internal object ComposableSingletonsFiado {
    /**
     * This has the same RowScope button-content shape as the Estoque action labels.
     */
    internal val textoReceber: @Composable RowScope.() -> Unit = @Composable {
        Text("Receber")
    }
}
