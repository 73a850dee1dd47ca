/*
 * Keeps a close icon and three fixed labels as single shared composable lambdas, so every caller
 * reuses the same instance.
 */
package br.com.taltevia.balcao

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsBiparKt {
    /**
     * The icon is tinted with textoForte, and its contentDescription is what accessibility
     * services announce.
     */
    val iconeFechar: @Composable () -> Unit = {
        Icon(Icons.Filled.Close, contentDescription = "Fechar", tint = textoForte)
    }

    val pedirDeNovo: @Composable RowScope.() -> Unit = { Text("Pedir de novo") }

    val cadastrarEsteCodigo: @Composable RowScope.() -> Unit = { Text("Cadastrar este código") }

    /**
     * Unlike the RowScope labels, this one has no receiver, so it fits plain slots such as a text
     * field label.
     */
    val ouDigiteOCodigo: @Composable () -> Unit = { Text("Ou digite o código") }
}
