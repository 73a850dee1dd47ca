/*
 * Provides two reusable Compose building blocks for screens. The first is an empty or error state:
 * an image, a centered title, muted text and an optional full-width button. The second is a white
 * card that puts an optional title above content supplied by the caller. TelaVazia adds its full
 * width and padding after the caller's Modifier.
 */
package br.com.taltevia.balcao

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/**
 * Tela de vazio/erro com imagem, título, texto e uma ação opcional. A imagem vem do
 * chamador, pelo id do recurso em [pose].
 */
@Composable
fun TelaVazia(
    pose: Int,
    titulo: String,
    texto: String,
    modifier: Modifier = Modifier,
    rotuloAcao: String? = null,
    aoAgir: (() -> Unit)? = null,
    acaoSecundaria: Boolean = false,
) {
    Column(
        modifier = modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // The content description is null, so the image is treated as decorative. ContentScale.Fit
        // keeps the whole resource visible inside the fixed 120 dp height.
        Image(
            painterResource(pose),
            null,
            Modifier.height(120.dp),
            contentScale = ContentScale.Fit,
        )
        Text(titulo, style = MaterialTheme.typography.titleLarge, textAlign = TextAlign.Center)
        Text(
            texto,
            color = TextoSuave,
            style = MaterialTheme.typography.bodyMedium,
            textAlign = TextAlign.Center,
        )
        // The button appears only when both the label and the callback are given. Passing just one
        // of them shows no button at all.
        if (rotuloAcao != null && aoAgir != null) {
            // acaoSecundaria switches to the lighter outlined style at 48 dp instead of the filled
            // 56 dp button.
            if (acaoSecundaria) {
                OutlinedButton(onClick = aoAgir, Modifier.fillMaxWidth().height(48.dp)) { Text(rotuloAcao) }
            } else {
                Button(onClick = aoAgir, Modifier.fillMaxWidth().height(56.dp)) { Text(rotuloAcao) }
            }
        }
    }
}

/** Bloco branco de tela (como [CartaoDeTela]), com um título opcional no alto. */
@Composable
fun BlocoBranco(
    modifier: Modifier = Modifier,
    titulo: String? = null,
    espaco: Int = 10,
    conteudo: @Composable ColumnScope.() -> Unit,
) {
    CartaoDeTela(modifier, espaco = espaco) {
        // The title is emitted before conteudo, so it always sits above the content. With no
        // title, the content starts at the top of the card.
        if (titulo != null) Text(titulo, style = MaterialTheme.typography.titleMedium)
        conteudo()
    }
}
