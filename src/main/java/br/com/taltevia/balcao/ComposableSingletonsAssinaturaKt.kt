/*
 * Holds two fixed button labels as shared composable lambdas, each with a RowScope receiver so it
 * fits a row-scoped content slot.
 */
package br.com.taltevia.balcao

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsAssinaturaKt {
    val jaPagueiSincronizar: @Composable RowScope.() -> Unit = { Text("Já paguei: sincronizar") }

    val copiarChave: @Composable RowScope.() -> Unit = { Text("Copiar a chave") }
}
