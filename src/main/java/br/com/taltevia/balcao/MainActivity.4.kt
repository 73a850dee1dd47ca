package br.com.taltevia.balcao

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

/**
 * Tela de trava em tela cheia: mostra a entrada (PIN/biometria) por cima de tudo
 * e só sai quando [aoDestravar] é chamado.
 */
@Composable
private fun TelaTravada(versaoGestao: String, temPin: Boolean, temBiometria: Boolean, aoDestravar: (String, String) -> Unit) {
    // A trava sobrevive ao botão Voltar.
    BackHandler(enabled = true) { }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Papel)
            // Consome os toques pra não chegarem ao que está atrás da trava.
            .pointerInput(Unit) { awaitPointerEventScope { while (true) awaitPointerEvent() } },
    ) {
        // The scroll keeps the whole entry form reachable when it is taller than the screen; the
        // padding sits inside the scrolled area.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The lock only goes away when TelaEntrar calls aoDestravar; this screen passes it
            // through unchanged.
            TelaEntrar(versaoGestao, temPin, temBiometria, aoDestravar)
        }
    }
}

/**
 * Shows progress while falha is null, and any non-null value switches to the message with a retry
 * button.
 */
@Composable
private fun Preparando(falha: String?, aoTentarDeNovo: () -> Unit) {
    // Content starts at a fixed 160dp from the top rather than being centered vertically.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 160.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (falha == null) {
            Marca()
            // A null contentDescription marks the image as decorative, so accessibility services
            // skip it.
            Image(
                painter = painterResource(R.drawable.mascote_acenando),
                contentDescription = null,
                modifier = Modifier.height(150.dp),
                contentScale = ContentScale.Fit,
            )
            CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 3.dp)
            Text(
                text = "Abrindo a loja…",
                color = TextoSuave,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            Text(
                text = falha,
                color = MaterialTheme.colorScheme.error,
            )
            // The error text and this button replace the logo and spinner entirely.
            Button(
                onClick = aoTentarDeNovo,
                modifier = Modifier.fillMaxWidth().height(56.dp),
            ) { Text("Tentar de novo") }
        }
    }
}
