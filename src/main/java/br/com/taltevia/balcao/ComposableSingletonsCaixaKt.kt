/*
 * Supplies fixed action content as shared composable lambdas: two icon-and-text rows, one plain
 * label and one hint without a receiver. In the RowScope lambdas, the row-scoped slot that
 * receives them lays their children out side by side.
 */
package br.com.taltevia.balcao

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint:standard:function-naming")
internal object ComposableSingletonsCaixaKt {
    /**
     * An 18dp icon is followed by a 6dp gap before the text. The null content description keeps
     * the icon silent, so only the text is read.
     */
    val sangria: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Remove, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Sangria")
    }

    val reforco: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Add, null, Modifier.size(18.dp))
        Spacer(Modifier.width(6.dp))
        Text("Reforço")
    }

    val fecharCaixa: @Composable RowScope.() -> Unit = { Text("Fechar caixa") }

    /**
     * This one has no receiver, so it suits slots such as a text field label or placeholder.
     */
    val motivoOpcional: @Composable () -> Unit = { Text("Motivo (opcional)") }
}
