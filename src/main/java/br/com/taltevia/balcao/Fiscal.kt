/*
 * Shows the NFC-e settings screen for this device. It reads the fiscal situation with
 * ponte("fiscal_situacao"), imports a .pfx certificate, sends pending notes on demand and saves
 * series, environment and CSC. All state lives in remembered Compose states. Each successful
 * action increments `recarregar`, which restarts the LaunchedEffect keyed on it and refreshes
 * `situacao`. Each coroutine checks and sets its own busy flag first, so a second tap cannot start
 * a parallel run.
 */
package br.com.taltevia.balcao

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRow
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * While the first reading is missing, only the top bar and a loading or error line appear. After
 * that, the certificate, pending-notes and configuration blocks are built from the same
 * JSONObject.
 */
@Composable
fun TelaFiscal(aoVoltar: () -> Unit) {
    // The system back gesture calls the same `aoVoltar` as the top bar's back action.
    BackHandler(onBack = aoVoltar)

    val contexto = LocalContext.current
    // The scope is tied to this composition, so the import, transmit and save coroutines are
    // cancelled when the screen leaves.
    val escopo = rememberCoroutineScope()

    // `situacao` e a leitura do sistema. Comeca nula enquanto carrega.
    val situacao = remember { mutableStateOf<JSONObject?>(null) }
    // Holds only the failure of the situation reading. Import, transmit and save errors each have
    // their own state.
    val erro = remember { mutableStateOf<String?>(null) }

    // Chave que, ao mudar, recarrega a situacao do zero.
    val recarregar = remember { mutableIntStateOf(0) }

    // The password survives closing and reopening the dialog. It is cleared only after a
    // certificate is installed successfully.
    val senhaCertificado = remember { mutableStateOf("") }
    val erroCertificado = remember { mutableStateOf<String?>(null) }
    // Busy flag for the import. It blocks a second start, disables both dialog buttons and the
    // "Importar outro certificado" button, and makes outside taps unable to dismiss the dialog.
    val importandoCertificado = remember { mutableStateOf(false) }
    val dialogoCertificado = remember { mutableStateOf(false) }

    // Copies the picked document into a private temp file and tests it with the typed password.
    // Only on success does it overwrite `certificado.pfx` and import that permanent copy. A wrong
    // password therefore never touches the certificate already in use.
    fun importarCertificado(uri: Uri) {
        // Guards against a second picker result arriving while one import is still running.
        if (importandoCertificado.value) return
        importandoCertificado.value = true
        erroCertificado.value = null
        escopo.launch {
            // Both names are fixed, so every import targets the same destination and reuses the
            // same temp path.
            val pastaApp = contexto.filesDir
            val destino = File(pastaApp, "certificado.pfx")
            val temporario = File(pastaApp, "certificado-novo.pfx")
            // O temporario so fica para tras quando a instalacao do candidato
            // ja aprovado falha.
            var apagarTemporario = true
            try {
                // Copia o arquivo escolhido pelo usuario ANTES de qualquer
                // decisao.
                withContext(Dispatchers.IO) {
                    // `openInputStream` may return null. `checkNotNull` turns that into an
                    // exception, which the catch below shows as `erroCertificado`.
                    checkNotNull(contexto.contentResolver.openInputStream(uri)).use { entrada ->
                        temporario.outputStream().use { entrada.copyTo(it) }
                    }
                }

                // O PKCS#12 pode exigir a senha: teste primeiro somente o
                // candidato. Se abrir errado, o certificado valido continua no
                // mesmo lugar e esta instalacao segue usando-o.
                val teste = ponte(
                    "certificado_importar",
                    temporario.absolutePath,
                    senhaCertificado.value,
                )
                // With a wrong password, `ok` is false and the `erro` text goes to the dialog.
                // With the right one, the file is promoted.
                if (teste.getBoolean("ok")) {
                    // Senha correta: so agora o arquivo anterior pode ser
                    // substituido.
                    apagarTemporario = false
                    // `apagarTemporario` is set to false before this copy. If the copy throws, or
                    // the second import fails, the approved candidate is kept.
                    withContext(Dispatchers.IO) { temporario.copyTo(destino, overwrite = true) }
                    // The second import points at the permanent path, because the temp file is
                    // deleted in `finally` once this succeeds.
                    val instalado = ponte(
                        "certificado_importar",
                        destino.absolutePath,
                        senhaCertificado.value,
                    )
                    // On success, the password is cleared, the dialog closes and the situation is
                    // reloaded to show the new certificate.
                    if (instalado.getBoolean("ok")) {
                        apagarTemporario = true
                        senhaCertificado.value = ""
                        dialogoCertificado.value = false
                        recarregar.intValue++
                    } else erroCertificado.value = instalado.getString("erro")
                } else erroCertificado.value = teste.getString("erro")
            } catch (e: Exception) {
                // Covers failures in the copy, in `ponte` and in reading missing JSON keys. All of
                // them become the message shown to the operator.
                erroCertificado.value = textoDeFalha(e)
            } finally {
                // The delete also runs after a failure. The busy flag is released last, so the
                // buttons unlock only once cleanup is done.
                if (apagarTemporario) withContext(Dispatchers.IO) { temporario.delete() }
                importandoCertificado.value = false
            }
        }
    }

    // The picker returns null when the operator cancels. Then nothing runs and the dialog stays
    // open for another try.
    val seletorCertificado = rememberLauncherForActivityResult(
        ActivityResultContracts.OpenDocument()
    ) { uri ->
        if (uri != null) importarCertificado(uri)
    }

    // Clears the previous import error so the dialog opens clean. Both the empty-state action and
    // "Importar outro certificado" use it.
    val abrirImportacao = {
        erroCertificado.value = null
        dialogoCertificado.value = true
    }

    // Formulario de configuracao.
    val serie = remember { mutableStateOf("") }
    // Starts at "homologacao" until the first reading replaces it with the saved environment.
    val ambiente = remember { mutableStateOf("homologacao") }
    // The raw CSC and its ID are sent trimmed and emptied after a successful save.
    val cscBruto = remember { mutableStateOf("") }
    val cscIdBruto = remember { mutableStateOf("") }
    // Holds the last save failure. It is cleared each time a save starts.
    val erroConfiguracao = remember { mutableStateOf<String?>(null) }
    val salvando = remember { mutableStateOf(false) }
    // Shows "Configuração salva." until the next save attempt starts.
    val salvo = remember { mutableStateOf(false) }

    // Confirmacao antes de ligar a producao.
    val pedirProducao = remember { mutableStateOf(false) }

    // Transmissao manual das notas pendentes: so roda quando o operador aperta.
    val transmitindoErro = remember { mutableStateOf<String?>(null) }
    // Holds the counts text from the last successful transmission. It is cleared when a new run
    // starts.
    val transmitindoResultado = remember { mutableStateOf<String?>(null) }
    // True while the transmit coroutine runs. It disables the button and keeps it visible.
    val transmitindo = remember { mutableStateOf(false) }

    // Refaz a leitura sempre que `recarregar` muda.
    LaunchedEffect(recarregar.intValue) {
        // `situacao` is not reset here. During a reload the old data stays on screen instead of
        // going back to "Carregando…".
        erro.value = null
        try {
            // The reply must carry `serie`, `ambiente`, `tem_certificado`, `csc`, `pendentes`,
            // `certificado` and `proximo_numero`, because they are read with get calls.
            val lida = ponte("fiscal_situacao")
            // Preenche o formulario com o que ja esta configurado: a tela diz
            // em que estado a loja esta, em vez de voltar vazia. Only the first reading fills it,
            // so a later reload keeps what the operator has typed and not yet saved.
            if (situacao.value == null) {
                // A series of 1 becomes the text "1". A missing key throws and ends in the catch
                // below.
                serie.value = lida.getInt("serie").toString()
                ambiente.value = lida.getString("ambiente")
            }
            situacao.value = lida
        } catch (e: Exception) {
            // On a first-load failure, `situacao` stays null, so only this message shows and the
            // "Carregando…" line is hidden.
            erro.value = textoDeFalha(e)
        }
    }

    // Confirming this dialog is the only way the form switches to "producao", apart from a first
    // reading that already says production.
    if (pedirProducao.value) {
        AlertDialog(
            onDismissRequest = { pedirProducao.value = false },
            title = { Text("Produção emite nota de verdade") },
            text = {
                Text(
                    "A SEFAZ passa a registrar as notas deste CNPJ. Deixe a " +
                        "homologação para fazer os testes antes de ligar."
                )
            },
            confirmButton = {
                Button(onClick = {
                    ambiente.value = "producao"
                    pedirProducao.value = false
                }) { Text("Ligar em produção") }
            },
            dismissButton = {
                TextButton(onClick = { pedirProducao.value = false }) { Text("Voltar") }
            },
        )
    }

    // Stays open after a failed import so the operator can fix the password and pick again.
    if (dialogoCertificado.value) {
        AlertDialog(
            onDismissRequest = {
                if (!importandoCertificado.value) dialogoCertificado.value = false
            },
            title = { Text("Importar certificado") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    // Uses the soft text colour so it reads as help rather than a field label.
                    Text(
                        "Digite a senha do certificado e escolha o arquivo .pfx da loja.",
                        style = MaterialTheme.typography.bodyMedium,
                        color = textoSuave,
                    )
                    // The password is masked and uses the password keyboard. The value is read
                    // when the picked file is imported.
                    OutlinedTextField(
                        value = senhaCertificado.value,
                        onValueChange = { senhaCertificado.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Senha") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                    )
                    // The error shows here while the dialog is open. The status block repeats it
                    // only once the dialog is closed.
                    erroCertificado.value?.let {
                        Text(it, color = MaterialTheme.colorScheme.error)
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = { seletorCertificado.launch(arrayOf("*/*")) },
                    enabled = !importandoCertificado.value,
                ) {
                    // The button that opens the picker also serves as the progress label while an
                    // import runs.
                    Text(if (importandoCertificado.value) "Importando…" else "Escolher .pfx")
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { dialogoCertificado.value = false },
                    enabled = !importandoCertificado.value,
                ) { Text("Cancelar") }
            },
        )
    }

    // The outer column holds the top bar, the error line and the scrolling content below.
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        // Top bar with the title, back action and subtitle for this screen.
        TopoDaTela("NFC-e", aoVoltar, "Nota fiscal deste aparelho")

        // The reading error stays visible above the content, even when older data is still shown.
        erro.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        val lida = situacao.value
        if (lida == null) {
            if (erro.value == null) Text("Carregando…", color = textoSuave)
            // Ends the column's content early, so nothing below reads from a null reading.
            return@Column
        }

        // These three values decide which blocks and buttons the rest of the layout shows.
        val temCertificado = lida.getBoolean("tem_certificado")
        val temCsc = lida.getBoolean("csc")
        val pendentes = lida.getInt("pendentes")

        // Tudo abaixo rola junto.
        Column(
            modifier = Modifier
                .weight(1f)
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
        // Without a certificate, only the invitation is shown in place of the status and pending
        // blocks. The configuration form below still appears.
        if (!temCertificado) {
            // Sem certificado, a tela mostra so o convite para importar.
            TelaVazia(
                pose = Pose.SUPORTE,
                titulo = "Configure a NFC-e deste celular",
                texto = "Importe o certificado A1 (.pfx) da loja para " +
                    "emitir a nota neste celular.",
                rotuloAcao = "Importar certificado",
                aoAgir = abrirImportacao,
            )
        } else {
            // The status card appears only when a certificate exists.
            BlocoBranco {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        "Situação",
                        style = MaterialTheme.typography.titleMedium,
                        modifier = Modifier.weight(1f),
                    )
                    // A JSON null means no expiry days are known. Otherwise `optInt` reads the
                    // number.
                    val dias = if (lida.isNull("certificado_dias")) null
                        else lida.optInt("certificado_dias")
                    // The checks run in order: expired first, then 30 days or fewer, then
                    // "Pronto". For example, dias = 1 gives "Vence em 1 dia", dias = 12 gives
                    // "Vence em 12 dias", and dias = 45 or null gives "Pronto".
                    when {
                        lida.optBoolean("certificado_vencido") ->
                            SeloColorido("Certificado vencido", Perigo, PerigoFundo)
                        dias != null && dias <= 30 ->
                            SeloColorido(
                                if (dias == 1) "Vence em 1 dia" else "Vence em $dias dias",
                                alerta, fundoSuave
                            )
                        else -> SeloColorido("Pronto", Sucesso, SucessoFundo)
                    }
                }
                // Shows the certificate text exactly as the reading returns it.
                LinhaFiscal("Certificado", lida.getString("certificado"))
                // When the reading reports no stored CSC, the row says none is needed for QR Code
                // 3.
                LinhaFiscal(
                    "CSC",
                    if (temCsc) "Guardado" else "Não é preciso (QR Code 3)",
                    textoForte,
                )
                // Shows the saved environment from the reading, not the unsaved choice in the
                // form. Production is highlighted in the success colour.
                LinhaFiscal(
                    "Ambiente",
                    if (lida.getString("ambiente") == "producao") "Produção"
                    else "Homologação",
                    if (lida.getString("ambiente") == "producao") sucesso else textoForte,
                )
                // Two equal-width columns show the saved series and the next note number from the
                // reading.
                Row(Modifier.fillMaxWidth()) {
                    Column(Modifier.weight(1f)) {
                        Text("Série", style = MaterialTheme.typography.labelMedium, color = textoSuave)
                        Text(
                            lida.getInt("serie").toString(),
                            fontFamily = fonteMono,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                    Column(Modifier.weight(1f)) {
                        Text(
                            "Próximo número",
                            style = MaterialTheme.typography.labelMedium,
                            color = textoSuave,
                        )
                        Text(
                            lida.getInt("proximo_numero").toString(),
                            fontFamily = fonteMono,
                            fontSize = 20.sp,
                            fontWeight = FontWeight.Bold,
                        )
                    }
                }
                // Com o dialogo fechado, o erro da importacao aparece aqui.
                erroCertificado.value?.takeIf { !dialogoCertificado.value }?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
                // Disabled while an import runs. It opens the same dialog as the empty-state
                // action.
                OutlinedButton(
                    onClick = abrirImportacao,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp),
                    enabled = !importandoCertificado.value,
                ) { Text("Importar outro certificado") }
            }

            // Counts the notes still awaiting SEFAZ and offers a manual send.
            BlocoBranco(titulo = "Notas pendentes") {
                Row(verticalAlignment = Alignment.Bottom) {
                    // The count turns to the alert colour whenever it is above zero.
                    Text(
                        pendentes.toString(),
                        fontFamily = fonteMono,
                        fontSize = 30.sp,
                        fontWeight = FontWeight.Bold,
                        color = if (pendentes > 0) alerta else textoForte,
                    )
                    Text(
                        if (pendentes > 0) " aguardando a SEFAZ" else " — tudo transmitido",
                        style = MaterialTheme.typography.bodyMedium,
                        color = textoSuave,
                        modifier = Modifier.padding(bottom = 5.dp),
                    )
                }
                transmitindoErro.value?.let {
                    Text(it, color = MaterialTheme.colorScheme.error)
                }
                transmitindoResultado.value?.let {
                    Text(it, color = sucesso)
                }
                // The button stays visible during a run, even if a reload meanwhile drops
                // `pendentes` to zero.
                if (pendentes > 0 || transmitindo.value) {
                    Button(
                        onClick = {
                            if (!transmitindo.value) {
                                // The flags are set before launching, so a fast second tap sees
                                // `transmitindo` already true.
                                transmitindo.value = true
                                transmitindoErro.value = null
                                transmitindoResultado.value = null
                                escopo.launch {
                                    try {
                                        // Runs only when the operator taps. Nothing on this screen
                                        // sends notes automatically.
                                        val resposta = ponte("nfce_transmitir_pendentes")
                                        if (resposta.getBoolean("ok")) {
                                            // With transmitidas 3 and restantes 2, the result
                                            // reads "3 transmitida(s), 2 restante(s).".
                                            val n = resposta.getInt("transmitidas")
                                            val restam = resposta.getInt("restantes")
                                            transmitindoResultado.value =
                                                "$n transmitida(s), $restam restante(s)."
                                            // Reloads so the pending count and the next number
                                            // reflect what was sent.
                                            recarregar.intValue++
                                        } else {
                                            transmitindoErro.value =
                                                resposta.getString("erro")
                                        }
                                    } catch (e: Exception) {
                                        transmitindoErro.value = textoDeFalha(e)
                                    } finally {
                                        // Released in `finally`, so the button unlocks after both
                                        // success and failure.
                                        transmitindo.value = false
                                    }
                                }
                            }
                        },
                        modifier = Modifier
                            .fillMaxWidth()
                            .height(56.dp),
                        enabled = !transmitindo.value && pendentes > 0,
                    ) {
                        Text(
                            if (transmitindo.value) "Transmitindo…" else "Transmitir agora"
                        )
                    }
                }
            }
        }

        // This block sits outside the certificate branch. It shows whether or not a certificate
        // exists.
        BlocoBranco(titulo = "Série, ambiente e CSC") {
            // The field keeps free text. It is only trimmed when saved.
            OutlinedTextField(
                value = serie.value,
                onValueChange = { serie.value = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Série da NFC-e") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            )

            // `itemShape(index, count)` rounds the outer corners of the two segments.
            SingleChoiceSegmentedButtonRow(modifier = Modifier.fillMaxWidth()) {
                SegmentedButton(
                    selected = ambiente.value == "homologacao",
                    onClick = { ambiente.value = "homologacao" },
                    shape = SegmentedButtonDefaults.itemShape(0, 2),
                ) { Text("Homologação") }
                // Picking production opens the confirmation instead of changing the value. Tapping
                // it again when production is already chosen does nothing.
                SegmentedButton(
                    selected = ambiente.value == "producao",
                    onClick = {
                        if (ambiente.value != "producao") pedirProducao.value = true
                    },
                    shape = SegmentedButtonDefaults.itemShape(1, 2),
                ) { Text("Produção") }
            }

            // The hint appears only when the reading reports a stored CSC.
            if (temCsc) {
                Text(
                    "CSC guardado. Preencha só para trocar.",
                    style = MaterialTheme.typography.bodySmall,
                )
            }

            // The CSC field takes two thirds of the row and its ID takes one third.
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = cscBruto.value,
                    onValueChange = { cscBruto.value = it },
                    modifier = Modifier.weight(2f),
                    label = { Text("CSC") },
                    singleLine = true,
                )
                OutlinedTextField(
                    value = cscIdBruto.value,
                    onValueChange = { cscIdBruto.value = it },
                    modifier = Modifier.weight(1f),
                    label = { Text("ID") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                )
            }

            // Shows the last save failure below the fields.
            erroConfiguracao.value?.let {
                Text(it, color = MaterialTheme.colorScheme.error)
            }
            if (salvo.value) {
                Text("Configuração salva.", color = sucesso)
            }

            // Enabled only when no save is running and the series field is not blank.
            Button(
                onClick = {
                    if (!salvando.value) {
                        salvando.value = true
                        erroConfiguracao.value = null
                        salvo.value = false
                        escopo.launch {
                            try {
                                // The arguments go in a fixed order: environment, series, CSC,
                                // then CSC ID. Blank CSC fields are sent as empty strings.
                                val resposta = ponte(
                                    "fiscal_configurar",
                                    ambiente.value,
                                    serie.value.trim(),
                                    cscBruto.value.trim(),
                                    cscIdBruto.value.trim(),
                                )
                                // On success, the CSC fields are emptied, the saved message shows
                                // and the reading reloads.
                                if (resposta.getBoolean("ok")) {
                                    cscBruto.value = ""
                                    cscIdBruto.value = ""
                                    salvo.value = true
                                    recarregar.intValue++
                                } else erroConfiguracao.value = resposta.getString("erro")
                            } catch (e: Exception) {
                                erroConfiguracao.value = textoDeFalha(e)
                            } finally {
                                // The busy flag is cleared in `finally`, so a failed save can be
                                // retried.
                                salvando.value = false
                            }
                        }
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(48.dp),
                enabled = !salvando.value && serie.value.isNotBlank(),
            ) {
                Text(if (salvando.value) "Salvando…" else "Salvar configuração")
            }
        }

        // A standing reminder below the form to test in homologation before switching to
        // production.
        Text(
            "Homologação primeiro: emita notas de teste antes de ligar a produção.",
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 4.dp),
        )
        }
    }
}

// Cada linha mostra o rotulo na coluna suave e o valor ao lado.
@Composable
private fun LinhaFiscal(rotulo: String, valor: String, cor: Color = textoForte) {
    // The label has a fixed 110dp width, so the values of every row start in the same column.
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(
            rotulo,
            style = MaterialTheme.typography.bodyMedium,
            color = textoSuave,
            modifier = Modifier.width(110.dp),
        )
        // The value takes the rest of the row and is cut to two lines with an ellipsis.
        Text(
            valor,
            color = cor,
            fontWeight = FontWeight.Medium,
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.weight(1f),
        )
    }
}
