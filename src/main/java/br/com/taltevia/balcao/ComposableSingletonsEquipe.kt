/*
 * Holds composable lambdas that each draw one list row from a JSONObject for the team screens,
 * either by handing the object whole to a row composable or by reading its fields into LinhaValor.
 * Field reads use getString or getInt, which throw JSONException when a key is missing.
 */
package br.com.taltevia.balcao

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp

import org.json.JSONObject

object ComposableSingletonsEquipe {

    /** Um item da linha do tempo. */
    internal val linhaDoTempo: @Composable (JSONObject) -> Unit = { a ->
        LinhaDoTempo(a)
    }

    /** Vendas de um operador: valor, quantidade, ticket e descontos (quando houver). */
    internal val linhaOperador: @Composable (JSONObject) -> Unit = { o ->
        val detalhes = buildList {
            // The first detail holds the sales count and ticket, and any discount part follows,
            // all joined with " · ".
            add(
                quantosTexto(
                    o.getInt("vendas"),
                    "venda",
                    "vendas"
                ) + " · ticket R$ " + o.getString("ticket")
            )
            // The discount part is skipped only when the text is exactly "0,00", so a zero written
            // as "0" still shows.
            if (o.getString("descontos") != "0,00")
                add("descontos R$ " + o.getString("descontos"))
        }
        LinhaValor(
            o.getString("operador"),
            "R$ " + o.getString("valor"),
            detalhes.joinToString(" · ")
        )
    }

    /**
     * LinhaFechamento receives the whole object and reads its own keys.
     */
    internal val linhaFechamento: @Composable (JSONObject) -> Unit = { f ->
        LinhaFechamento(f)
    }

    /** Sessão aberta: operador, gaveta, terminal e início. */
    internal val linhaCaixaAberto: @Composable (JSONObject) -> Unit = { c ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            // An 8dp circle in the sucesso color marks the session as open.
            Box(
                Modifier
                    .size(8.dp)
                    .clip(CircleShape)
                    .background(sucesso)
            )
            Spacer(Modifier.width(10.dp))
            // weight(1f) gives the value row all the width left after the dot and spacer.
            Box(Modifier.weight(1f)) {
                // The subtitle reads like "T2 · desde 08:15".
                LinhaValor(
                    c.getString("operador"),
                    "R$ ${c.getString("gaveta")}",
                    "${c.getString("terminal")} · desde ${c.getString("desde")}"
                )
            }
        }
    }
}
