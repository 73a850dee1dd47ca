/*
 * Holds fixed composable lambdas (icons and button labels) as vals in three objects, grouped by
 * screen area. Each val is built once, when its object is first accessed, and keeps no state, so
 * every use reads the same lambda instance.
 */
package br.com.taltevia.balcao

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal object ComposableSingletonsNavegacaoKt {

    /**
     * The icon is tinted with textoForte, and accessibility services read its description
     * "Voltar".
     */
    internal val iconeVoltar: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Voltar",
            tint = textoForte,
        )
    }
}

internal object ComposableSingletonsPedidosKt {

    internal val iconeAtualizar: @Composable () -> Unit = {
        Icon(
            imageVector = Icons.Filled.Refresh,
            contentDescription = "Atualizar",
            tint = azulBalcao,
        )
    }

    /**
     * With a RowScope receiver, this lambda can fill row-content slots such as a Material3
     * Button's content parameter.
     */
    internal val textoTentarDeNovo: @Composable RowScope.() -> Unit = {
        Text(text = "Tentar de novo")
    }

    internal val textoAceitarPedido: @Composable RowScope.() -> Unit = {
        Text(text = "Aceitar pedido")
    }

    internal val textoConfirmarPix: @Composable RowScope.() -> Unit = {
        Text(text = "Confirmar Pix")
    }

    internal val textoLancarVendaPix: @Composable RowScope.() -> Unit = {
        Text(text = "Lançar venda do Pix")
    }

    internal val textoReceber: @Composable RowScope.() -> Unit = {
        Text(text = "Receber")
    }

    internal val textoWhatsapp: @Composable RowScope.() -> Unit = {
        Text(text = "WhatsApp")
    }

    /**
     * Has no RowScope receiver, so it fits slots typed as a plain composable rather than row
     * content.
     */
    internal val textoMotivo: @Composable () -> Unit = {
        Text(text = "Motivo")
    }

    /**
     * Shows the same text as textoVoltarReceber, but the two are separate vals, so editing one
     * leaves the other unchanged.
     */
    internal val textoVoltarCancelar: @Composable RowScope.() -> Unit = {
        Text(text = "Voltar")
    }

    internal val textoVoltarReceber: @Composable RowScope.() -> Unit = {
        Text(text = "Voltar")
    }
}

internal object ComposableSingletonsListaComprasKt {

    /**
     * The icon's contentDescription is null because the text beside it already names the action.
     * The 8.dp Spacer separates icon and text horizontally.
     */
    internal val conteudoEnviarPedido: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.AutoMirrored.Filled.Send,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(Modifier.width(8.dp))
        Text(text = "Enviar pedido")
    }
}
