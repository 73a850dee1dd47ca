package br.com.taltevia.balcao

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Sign-in screen with two modes, device PIN or user and password, plus an optional fingerprint
 * button in either mode. erro and carregando are shared by both modes.
 */
@Composable
private fun TelaEntrar(
    versaoGestao: String,
    temPin: Boolean,
    temBiometria: Boolean,
    aoEntrar: (String, String) -> Unit
) {
    var usuario by remember { mutableStateOf("") }
    var senha by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    // Keyed on temPin, so the screen starts on the PIN form whenever the device has a PIN, and
    // resets to that choice if temPin changes.
    var mostraPin by remember(temPin) { mutableStateOf(temPin) }
    var erro by remember { mutableStateOf<String?>(null) }
    var carregando by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // Biometric availability is checked once and kept across recompositions. When temBiometria is
    // false it is never checked, and every biometric control and the automatic prompt stay off.
    val podeBiometria = if (temBiometria) remember { Biometria.disponivel(context) } else false
    // Offers the biometric sign-in as soon as the screen opens, when it is available.
    LaunchedEffect(podeBiometria) {
        // The effect is keyed on podeBiometria, so the prompt fires on entry and again only if
        // that value flips. A failure sets erro, which either form then shows.
        if (podeBiometria) {
            entrarComBiometria(context, scope, aoEntrar) { erro = it }
        }
    }

    Column(verticalArrangement = Arrangement.spacedBy(16.dp)) {
        Spacer(Modifier.height(24.dp))
        Marca()
        Text("Venda rápida. Loja no controle.", style = MaterialTheme.typography.bodyMedium)
        Image(
            painter = painterResource(R.drawable.mascote_acenando),
            contentDescription = null,
            modifier = Modifier
                .fillMaxWidth()
                .height(130.dp),
            contentScale = ContentScale.Fit
        )
        if (mostraPin) {
            Text("Digite o PIN do aparelho.", style = MaterialTheme.typography.bodyLarge)
            OutlinedTextField(
                value = pin,
                onValueChange = { pin = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("PIN") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword)
            )
            erro?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Disabled while a check is running or the PIN is blank, so one tap cannot start two
            // checks.
            Button(
                onClick = { entrarComPin(scope, { carregando = it }, { erro = it }, pin, aoEntrar) },
                enabled = !carregando && pin.isNotBlank(),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
            ) {
                Text(if (carregando) "Conferindo…" else "Destravar")
            }

            if (podeBiometria) {
                OutlinedButton(
                    onClick = { entrarComBiometria(context, scope, aoEntrar) { erro = it } },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                ) {
                    Text("Entrar com digital")
                }
            }
            // Switching forms clears erro so a message from one method does not show under the
            // other.
            TextButton(
                onClick = {
                    mostraPin = false
                    erro = null
                }
            ) {
                Text("Entrar com usuário e senha")
            }
        } else {
            Text("Entre com o seu usuário do Gestão.", style = MaterialTheme.typography.bodyLarge)
            OutlinedTextField(
                value = usuario,
                onValueChange = { usuario = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Usuário ou e-mail") },
                singleLine = true
            )
            OutlinedTextField(
                value = senha,
                onValueChange = { senha = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Senha") },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
            )
            erro?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            // Both fields must be non-blank and no check may be running.
            Button(
                onClick = { entrar(scope, { carregando = it }, { erro = it }, usuario, senha, aoEntrar) },
                enabled = !carregando && usuario.isNotBlank() && senha.isNotBlank(),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
            ) {
                Text(if (carregando) "Conferindo…" else "Entrar")
            }
            if (podeBiometria) {
                OutlinedButton(
                    onClick = { entrarComBiometria(context, scope, aoEntrar) { erro = it } },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                ) {
                    Text("Entrar com digital")
                }
            }
            // The PIN option is offered only when the device has a PIN.
            if (temPin) {
                TextButton(
                    onClick = {
                        mostraPin = true
                        erro = null
                    }
                ) {
                    Text("Entrar com PIN")
                }
            }
        }
        // Takes the leftover height so the version text sits at the bottom of the column.
        Spacer(Modifier.weight(1f))
        Text("App 1.0.3", style = MaterialTheme.typography.bodySmall)
    }
}
