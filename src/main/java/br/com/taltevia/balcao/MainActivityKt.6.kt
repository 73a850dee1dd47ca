package br.com.taltevia.balcao

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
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
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

@Composable
private fun TelaCriarConta(temUsuarios: Boolean, url: String, aoVoltar: () -> Unit, aoPronto: () -> Unit) {
    // Each field keeps its MutableState holder as well as the delegate, because
    // telaCriarContaCriar receives the holders and reads and writes them outside composition.
    val lojaState = remember { mutableStateOf("") }
    var loja by lojaState
    val cpfCnpjState = remember { mutableStateOf("") }
    var cpfCnpj by cpfCnpjState
    val emailContatoState = remember { mutableStateOf("") }
    var emailContato by emailContatoState
    val foneState = remember { mutableStateOf("") }
    var fone by foneState
    val nomeDonoState = remember { mutableStateOf("") }
    var nomeDono by nomeDonoState
    val usuarioDonoState = remember { mutableStateOf("") }
    var usuarioDono by usuarioDonoState
    val senhaDonoState = remember { mutableStateOf("") }
    var senhaDono by senhaDonoState
    val aceitouState = remember { mutableStateOf(false) }
    var aceitou by aceitouState
    val erroState = remember { mutableStateOf<String?>(null) }
    // Read-only here; telaCriarContaCriar sets the error and the in-progress flag.
    val erro by erroState
    val criandoState = remember { mutableStateOf(false) }
    val criando by criandoState
    val chaveDevolvidaState = remember { mutableStateOf<String?>(null) }
    var chaveDevolvida by chaveDevolvidaState
    val scope = rememberCoroutineScope()
    val contexto = LocalContext.current

    // While an account is being created or the key dialog is open, back does not call aoVoltar.
    BackHandler(enabled = !criando && chaveDevolvida == null, onBack = aoVoltar)

    // Depois de criada a conta, a chave fica na tela até a pessoa confirmar.
    val chaveAtual = chaveDevolvida
    if (chaveAtual != null) {
        // onDismissRequest does nothing, so tapping outside the dialog or pressing back leaves the
        // key on screen. Only the confirm button clears it.
        AlertDialog(
            onDismissRequest = {},
            title = { Text("Guarde a chave da sua conta") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("Guarde a chave da sua conta. É com ela que você liga o Gestão num computador, quando quiser.")
                    Text(chaveAtual, fontWeight = FontWeight.Bold, fontFamily = FonteMono)
                }
            },
            confirmButton = {
                Button(onClick = { chaveDevolvida = null; aoPronto() }) { Text("Já guardei, entrar") }
            },
            dismissButton = {
                TextButton(onClick = {
                    contexto.getSystemService(ClipboardManager::class.java)?.setPrimaryClip(
                        ClipData.newPlainText("Chave do Balcão", chaveAtual)
                    )
                }) { Text("Copiar") }
            },
        )
    }

    // Only digits are counted, so "123.456.789-09" has 11 and passes. A 14-digit CNPJ also passes.
    // The e-mail check only looks for "@". The phone and owner name are never required.
    val prontoParaCriar = loja.isNotBlank() &&
        cpfCnpj.filter(Char::isDigit).length >= 11 &&
        emailContato.contains("@") &&
        aceitou &&
        (temUsuarios || (usuarioDono.length >= 3 && senhaDono.length >= 6))

    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // Back is ignored while the request is running.
        TopoDaTela(
            "Criar a conta da loja",
            onBack = { if (!criando) aoVoltar() },
            subtitle = "15 dias grátis no plano Intermediário",
        )

        Text("A LOJA", style = MaterialTheme.typography.labelMedium, color = TextoSuave)
        OutlinedTextField(
            value = loja, onValueChange = { loja = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nome do negócio (o que aparece nos recibos)") },
            singleLine = true,
        )
        OutlinedTextField(
            value = cpfCnpj, onValueChange = { cpfCnpj = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("CPF ou CNPJ") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            singleLine = true,
        )
        // Trimmed on every keystroke, so spaces typed at either end are dropped immediately.
        OutlinedTextField(
            value = emailContato, onValueChange = { emailContato = it.trim() },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("E-mail para contato") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            singleLine = true,
        )
        OutlinedTextField(
            value = fone, onValueChange = { fone = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Celular (opcional)") },
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
            singleLine = true,
        )

        // The owner section only appears when the device has no users yet.
        if (!temUsuarios) {
            Text("QUEM ADMINISTRA", style = MaterialTheme.typography.labelMedium, color = TextoSuave)
            OutlinedTextField(
                value = nomeDono, onValueChange = { nomeDono = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Seu nome") },
                singleLine = true,
            )
            // The username is trimmed and lowercased as it is typed. The length check of at least
            // 3 applies to this normalised value.
            OutlinedTextField(
                value = usuarioDono, onValueChange = { usuarioDono = it.trim().lowercase() },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Nome de usuário para entrar") },
                singleLine = true,
            )
            OutlinedTextField(
                value = senhaDono, onValueChange = { senhaDono = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Senha (mínimo 6)") },
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true,
            )
        }

        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = aceitou, onCheckedChange = { aceitou = it })
            // Tapping the label also toggles acceptance.
            Text(
                "Li e aceito os Termos de Uso e a Política de Privacidade",
                modifier = Modifier.weight(1f).clickable { aceitou = !aceitou },
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        TextButton(onClick = {
            contexto.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://loja.example/termos.html"))
            )
        }) { Text("Ler os termos") }

        erro?.let { RecadoNaTela(it) }

        // The button is disabled while criando is true, so a second tap cannot start a second
        // request.
        Button(
            onClick = {
                telaCriarContaCriar(
                    scope, criandoState, erroState, url, lojaState, cpfCnpjState, emailContatoState, foneState,
                    nomeDonoState, usuarioDonoState, senhaDonoState, aceitouState, chaveDevolvidaState,
                )
            },
            enabled = prontoParaCriar && !criando,
            modifier = Modifier.fillMaxWidth().height(56.dp),
        ) { Text(if (criando) "Criando a conta…" else "Começar 15 dias grátis") }
        Text(
            "Um teste por CPF/CNPJ e por aparelho. No fim, você escolhe o plano e continua de onde parou.",
            style = MaterialTheme.typography.bodySmall,
            color = TextoSuave,
        )
    }
}
