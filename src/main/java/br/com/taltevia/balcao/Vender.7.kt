package br.com.taltevia.balcao

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import org.json.JSONObject

/** Botão do diálogo do Pix, desativado enquanto [bloqueado]. */
@Composable
private fun dialogoPixBotao(onClick: () -> Unit, bloqueado: Boolean) {
    TextButton(
        onClick = onClick,
        enabled = !bloqueado,
    ) { Text(stringResource(R.string.confirmar_pix)) }
}

/**
 * Every field is read with getString, which throws JSONException when a key is missing, so each
 * item must carry quantidade, descricao, unidade, preco and total.
 */
@Composable
private fun LinhaDoCarrinho(item: JSONObject, aoTocar: () -> Unit) {
    // The whole row is one clickable target announced as a button, so a tap anywhere on it opens
    // the item.
    Row(
        Modifier
            .fillMaxWidth()
            .clickable(
                role = Role.Button,
                onClickLabel = "Ver o item",
                onClick = aoTocar,
            )
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Quantidade em destaque, mono, num selo claro.
        Box(
            Modifier
                .clip(RoundedCornerShape(10.dp))
                .background(AzulFundo)
                .widthIn(min = 44.dp)
                .padding(horizontal = 8.dp, vertical = 6.dp),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                text = item.getString("quantidade"),
                color = AzulEscuro,
                fontSize = 15.sp,
                fontFamily = FonteMono,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
            )
        }
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the description only the width left after the quantity badge and the
        // total, so a long description wraps and ellipsizes instead of pushing the total off the
        // row.
        Column(Modifier.weight(1f)) {
            Text(
                item.getString("descricao"),
                style = MaterialTheme.typography.titleMedium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // lowercase() without arguments uses the invariant locale, so the unit text does not
            // change with the device language.
            val unidade = item.getString("unidade").lowercase()
            Text(
                "$unidade · R$ ${item.getString("preco")} cada",
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Spacer(Modifier.width(12.dp))
        // The total is shown exactly as stored in the JSON, with no number formatting applied
        // here.
        Text(
            "R$ ${item.getString("total")}",
            fontFamily = FonteMono,
            fontWeight = FontWeight.Bold,
            fontSize = 16.sp,
        )
    }
}

/** Texto legível para a situação de uma nota. */
private fun situacaoDaNota(situacao: String): String = when (situacao.uppercase()) {
    "AUTORIZADA" -> "autorizada"
    "PENDENTE" -> "aguardando envio"
    "REJEITADA" -> "rejeitada"
    "CONTINGENCIA" -> "emitida em contingência. Transmita em até 24 horas"
    "DENEGADA" -> "denegada"
    else -> situacao.lowercase()
}
