package br.com.taltevia.balcao

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
private fun DialogoPin(aoFechar: () -> Unit, aoMudar: (Boolean) -> Unit) {
    var pin by remember { mutableStateOf("") }
    var mensagem by remember { mutableStateOf<String?>(null) }
    var enviando by remember { mutableStateOf(false) }
    // Coroutines in this scope are cancelled when the dialog leaves composition.
    val scope = rememberCoroutineScope()

    // Ignores repeated taps while a request is still running.
    fun confirmar() {
        if (enviando) return
        // Set before launching, so a second tap that arrives before the request starts is already
        // rejected. It also disables the confirm button.
        enviando = true
        // Clears the previous error so it doesn't stay visible during a new attempt.
        mensagem = null
        scope.launch {
            // pin is read once here, so edits made while the request runs don't change what is
            // sent. The callbacks let the request update the dialog's state.
            dialogoPinCoroutine(aoMudar = aoMudar, pin = pin, mensagem = { mensagem = it }, enviando = { enviando = it })
        }
    }

    AlertDialog(
        onDismissRequest = aoFechar,
        title = { Text("Usar PIN") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                Text("Com o PIN, este aparelho destrava sem digitar usuário e senha.")
                OutlinedTextField(
                    value = pin,
                    onValueChange = { pin = it },
                    label = { Text("PIN") },
                    modifier = Modifier.fillMaxWidth(),
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
                )
                // A null message shows nothing.
                mensagem?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(onClick = ::confirmar, enabled = !enviando && pin.isNotBlank()) { Text("Ativar PIN") }
        },
        dismissButton = { TextButton(onClick = aoFechar) { Text("Cancelar") } },
    )
}
