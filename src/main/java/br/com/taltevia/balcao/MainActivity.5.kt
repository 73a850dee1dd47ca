package br.com.taltevia.balcao

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch

@Composable
private fun TelaConectar(versaoGestao: String, temUsuarios: Boolean = false, aoPronto: () -> Unit) {
    var servidor by remember { mutableStateOf("https://nuvem.loja.example") }
    var codigo by remember { mutableStateOf("") }
    var token by remember { mutableStateOf("") }
    var mostrarManual by remember { mutableStateOf(false) }
    var mostrarScanner by remember { mutableStateOf(false) }
    var erro by remember { mutableStateOf<String?>(null) }
    var conectando by remember { mutableStateOf(false) }
    val escopo = rememberCoroutineScope()

    // Conecta à loja com os dados atuais (digitados ou lidos do QR).
    fun conectar(origem: String = "manual", payloadQr: String? = null) {
        erro = null
        conectando = true
        // conectando goes true before the launch, and every action button is disabled while it is
        // true, so a second attempt cannot start until this one finishes.
        escopo.launch {
            val resultado = ConexaoLoja.conectar(servidor, codigo, token, origem, payloadQr)
            // Reset before the result is checked, so the buttons are enabled again on both success
            // and failure.
            conectando = false
            if (resultado.isSuccess) {
                aoPronto()
            } else {
                // Fallback text for when the failure carries no message.
                erro = resultado.exceptionOrNull()?.message ?: "Não foi possível conectar."
            }
        }
    }

    // Tela de cadastro do operador do celular.
    var mostrarCriarConta by remember { mutableStateOf(false) }
    if (mostrarCriarConta) {
        // O endereço do servidor só é repassado quando a conexão manual está aberta.
        val servidorCriarConta = if (mostrarManual) servidor else ""
        TelaCriarConta(
            temUsuarios = temUsuarios,
            servidor = servidorCriarConta,
            aoCancelar = { mostrarCriarConta = false },
            aoConcluir = aoPronto,
        )
        // Returning early keeps the connect screen and scanner out of composition while the
        // account form is shown.
        return
    }

    // No early return here, so the connect screen stays composed while the reader is open.
    if (mostrarScanner) {
        LeitorDeCodigo(
            instrucao = "Aponte para o QR do Gestão",
            mostrarInstrucao = true,
            aoLer = { texto ->
                mostrarScanner = false
                conectar(origem = "qr", payloadQr = texto)
            },
            aoFechar = { mostrarScanner = false },
            somenteQr = true,
        )
    }

    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Spacer(Modifier.height(8.dp))
        Marca()
        Text("Conecte este celular à loja", style = MaterialTheme.typography.headlineSmall)
        Text(
            "Ele entra com os mesmos usuários, produtos e preços do Gestão do computador.",
            style = MaterialTheme.typography.bodyMedium, color = TextoSuave,
        )

        Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
        }

        erro?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        Button(
            onClick = { erro = null; mostrarScanner = true },
            modifier = Modifier.fillMaxWidth().height(56.dp),
            enabled = !conectando,
        ) {
            Text(if (conectando) "Conectando e sincronizando…" else "Ler o QR do Gestão")
        }

        // Abre o cadastro da conta deste celular.
        OutlinedButton(
            onClick = { erro = null; mostrarCriarConta = true },
            modifier = Modifier.fillMaxWidth().height(48.dp),
            enabled = !conectando,
        ) {
            Text("Criar conta deste celular")
        }

        // This toggle also decides whether TelaCriarConta gets the typed server address or an
        // empty one.
        TextButton(onClick = { mostrarManual = !mostrarManual }) {
            Text(if (mostrarManual) "Esconder conexão manual" else "Conectar digitando o endereço (suporte)")
        }

        if (mostrarManual) {
            OutlinedTextField(servidor, { servidor = it }, label = { Text("Servidor") },
                modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = true)
            OutlinedTextField(codigo, { codigo = it }, label = { Text("Código da loja") },
                modifier = Modifier.fillMaxWidth(), singleLine = true)
            OutlinedTextField(token, { token = it }, label = { Text("Token (se a loja exigir)") },
                modifier = Modifier.fillMaxWidth(), singleLine = true)
            Button(
                onClick = { conectar() },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = !conectando && servidor.isNotBlank() && codigo.isNotBlank(),
            ) { Text("Conectar") }
        }

        Text(
            "App 1.0.3",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}
