package br.com.taltevia.balcao

import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.json.JSONObject

@Composable
private fun DialogoPin(titulo: String, onConfirmar: (String) -> Unit, onFechar: () -> Unit) {
    // Survives recomposition but starts empty each time the dialog is shown again.
    val pin = remember { mutableStateOf("") }
    val scope = rememberCoroutineScope()

    AlertDialog(
        onDismissRequest = onFechar,
        title = { Text(titulo) },
        text = { OutlinedTextField(value = pin.value, onValueChange = { pin.value = it }, label = { Text("PIN") }) },
        confirmButton = {
            Row {
                // Confirma o PIN digitado numa corrotina do diálogo.
                TextButton(onClick = { scope.launch { onConfirmar(pin.value) } }) { Text("✓") }
                // Cancel reuses the dismiss callback, so both close the dialog the same way.
                TextButton(onFechar) { Text("cancelar") }
            }
        }
    )
}

/** Tela cheia usada quando o app está pausado, bloqueado, sem conta da loja, desatualizado ou fora do
 *  plano. O título e a ação mudam pelo modo da assinatura. */
@Composable
private fun TelaAssinaturaParada(assinatura: JSONObject, sincronizando: Boolean, aoSincronizar: () -> Unit, aoSair: () -> Unit, aoConectar: () -> Unit, aoEscolherPlano: () -> Unit) {
    val modo = assinatura.optString("modo")
    val semConta = modo == "sem_conta"
    val bloqueado = modo == "bloqueado"
    val atualizar = modo == "atualizar"      // versão do app antiga — precisa atualizar
    val ctx = LocalContext.current
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
        // Account, block and update modes take precedence over the trial and plan checks. Missing
        // keys read as "" or false, so an empty object shows "App pausado".
        val titulo = when { semConta -> "Falta a conta da loja"; bloqueado -> "Celular bloqueado"; atualizar -> "Atualize o app"; assinatura.optBoolean("em_teste") -> "O teste grátis terminou"; assinatura.optString("plano") == "Básico" -> "App fora do seu plano"; else -> "App pausado" }
        // Keyed on every captured value, so the tap never uses a stale mode, URL or syncing flag.
        // Without the sincronizando key, a second sync could start.
        val aoAcao = remember(semConta, aoConectar, atualizar, ctx, assinatura, sincronizando, aoSincronizar) {
            {
                // Same precedence as the button label below, so label and action always match.
                // While syncing, a tap does nothing.
                if (semConta) aoConectar()
                else if (atualizar) runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(assinatura.optString("url")))) }
                else if (!sincronizando) aoSincronizar()
            }
        }
        TelaVazia(Pose.SUPORTE, titulo, assinatura.optString("mensagem"), null, if (semConta) "Conectar ou criar conta" else if (atualizar) "Baixar a versão ${assinatura.optString("versao")}" else if (sincronizando) "Sincronizando…" else "Já resolvi: sincronizar", aoAcao)
        // Escolher plano só aparece quando o app está pausado pelo plano.
        if (!semConta && !bloqueado && !atualizar) {
            OutlinedButton(aoEscolherPlano, modifier = Modifier.fillMaxWidth().height(48.dp)) { Text("Escolher outro plano") }
        }
        TextButton(aoSair) { Text("Sair da loja") }
    }
}
