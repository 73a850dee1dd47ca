package br.com.taltevia.balcao

import android.Manifest
import android.content.pm.PackageManager
import android.media.AudioManager
import android.media.ToneGenerator
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import com.google.mlkit.vision.barcode.BarcodeScanner
import com.google.mlkit.vision.barcode.BarcodeScannerOptions
import com.google.mlkit.vision.barcode.BarcodeScanning
import com.google.mlkit.vision.barcode.common.Barcode
import com.google.mlkit.vision.common.InputImage
import java.util.concurrent.Executors
import kotlinx.coroutines.launch

// A TELA DE BIPAR abre a ficha do PRODUTO pelo código de barras, lido pela
// câmera do celular ou digitado. Um comando só de cada vez: enquanto a busca
// não termina, outra leitura não dispara outra busca.

/**
 * O leitor de código em tela cheia, num diálogo: a câmera lê o código (ou o
 * QR, com [lerQrCode]) e entrega em [aoLer]; com [fecharAoLer] o diálogo
 * fecha logo depois da leitura. O pedido de PERMISSÃO da câmera acontece
 * quando o diálogo abre.
 */
@Composable
fun LeitorDeCodigo(
    titulo: String,
    fecharAoLer: Boolean,
    aoLer: (String) -> Unit,
    aoFechar: () -> Unit,
    aviso: String? = null,
    lerQrCode: Boolean = false,
) {
    // O último lido fica aqui pra pessoa CONFERIR que leu de verdade.
    var ultimo by remember { mutableStateOf("") }

    // Without the platform default width the dialog can fill the whole screen.
    Dialog(
        onDismissRequest = aoFechar,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = papel,
        ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        titulo,
                        style = MaterialTheme.typography.headlineSmall,
                        modifier = Modifier.weight(1f),
                    )
                    IconButton(onClick = aoFechar, modifier = Modifier.size(48.dp)) {
                        Icon(
                            painter = painterResource(R.drawable.lucide_x),
                            contentDescription = "Fechar o leitor de código",
                            tint = textoSuave,
                        )
                    }
                }

                // A janela de leitura ocupa todo o espaço que sobra no diálogo.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f)
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color.White),
                ) {
                    Column(modifier = Modifier.fillMaxSize()) {
                        ComPermissaoDeCamera {
                            VisorComDica(
                                dica = if (lerQrCode) "Aponte para o QR" else "Aponte para o código de barras",
                                aoLer = { codigo ->
                                    ultimo = codigo
                                    aoLer(codigo)
                                    if (fecharAoLer) {
                                        // Closing comes after aoLer, so the caller already has the
                                        // code when the dialog goes away.
                                        aoFechar()
                                    }
                                },
                                lerQrCode = lerQrCode,
                            )
                        }
                    }
                }

                // O último código lido aparece bem visível pra pessoa CONFERIR
                // que a câmera leu de verdade.
                if (ultimo.isNotBlank()) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Text(
                            "Último lido",
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.weight(1f),
                        )
                        Text(
                            ultimo,
                            fontFamily = fonteMono,
                            fontWeight = FontWeight.SemiBold,
                        )
                    }
                }

                aviso?.let { Text(it, color = MaterialTheme.colorScheme.error) }

                // The label only changes. Both cases just close the dialog.
                Button(
                    onClick = aoFechar,
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                ) { Text(if (fecharAoLer) "Fechar" else "Pronto") }
        }
        }
    }
}

/**
 * A câmera leitora com a DICA numa tarja por cima, embaixo e ao centro.
 */
@Composable
private fun VisorComDica(
    dica: String,
    aoLer: (String) -> Unit,
    ignorar: (String) -> Boolean = { false },
    lerQrCode: Boolean = false,
) {
    Box(modifier = Modifier.fillMaxSize()) {
        CameraLeitora(Modifier.fillMaxSize(), ignorar, aoLer, lerQrCode)
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .padding(bottom = 14.dp)
                .clip(RoundedCornerShape(50))
                .background(tinta.copy(alpha = 0.72f))
                .padding(horizontal = 14.dp, vertical = 8.dp),
        ) {
            Text(dica, color = Color.White, style = MaterialTheme.typography.labelLarge)
        }
    }
}

/**
 * O PEDIDO DE PERMISSÃO DA CÂMERA. Mostra um aviso claro, pede a permissão e,
 * uma vez concedida, entrega a câmera leitora ao conteúdo. Se a pessoa negou,
 * mostra o botão PARA PEDIR DE NOVO, em vez de deixar a tela muda.
 */
@Composable
private fun ComPermissaoDeCamera(conteudo: @Composable () -> Unit) {
    val contexto = LocalContext.current
    // Checked once, on first composition. Later changes arrive only through the launcher result
    // below.
    val concedida = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(contexto, Manifest.permission.CAMERA) ==
                PackageManager.PERMISSION_GRANTED
        )
    }
    val negou = remember { mutableStateOf(false) }
    val pedir = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { resposta ->
        concedida.value = resposta
        // The refusal message and retry button appear only after an explicit answer. Before that,
        // the waiting text is shown.
        negou.value = !resposta
    }
    // Pede SOZINHO na primeira vez em que a tela aparece.
    LaunchedEffect(Unit) {
        // Unit as the key makes this ask once each time the screen enters composition, not on
        // every recomposition.
        if (!concedida.value) pedir.launch(Manifest.permission.CAMERA)
    }

    if (concedida.value) {
        conteudo()
    } else {
        Column(
            modifier = Modifier.fillMaxWidth().padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Text(
                text = if (negou.value) {
                    "Sem a câmera não dá para bipar. Libere a câmera nas permissões do app, ou digite o código."
                } else {
                    "Esperando a permissão da câmera…"
                },
                color = textoSuave,
                textAlign = TextAlign.Center,
                style = MaterialTheme.typography.bodyMedium,
            )
            if (negou.value) {
                Button(
                    onClick = { pedir.launch(Manifest.permission.CAMERA) },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                ) { Text("Permitir a câmera") }
            }
        }
    }
}

@Composable
fun TelaBipar(
    aoEncontrar: (String) -> Unit,
    aoCadastrar: (String) -> Unit,
    aoVoltar: () -> Unit,
) {
    val aviso = remember { mutableStateOf<String?>(null) }
    val desconhecido = remember { mutableStateOf<String?>(null) }
    // Enquanto a busca anda, outra leitura não dispara o comando de novo.
    val procurando = remember { mutableStateOf(false) }
    // A digitação NÃO fica presa na câmera: Enter (ou a seta da caixa de
    // texto) busca o código aqui mesmo, como a leitura da câmera.
    var codigo by remember { mutableStateOf("") }
    val escopo = rememberCoroutineScope()

    fun buscarCodigo(bruto: String) {
        // Three cases return without searching. The first is a search already in flight. The
        // second is blank input. The third is the code that was last answered as unknown, so
        // holding the same label under the camera does not query it again and again.
        if (procurando.value || bruto.isBlank() || bruto == desconhecido.value) return
        // Set before the coroutine starts, so a second read that arrives in the same frame already
        // sees the search as busy.
        procurando.value = true
        // A new lookup drops the previous answer, so a failure never shows under an older
        // unknown code.
        aviso.value = null; desconhecido.value = null
        escopo.launch {
            try {
                // A reply that is not a JSONObject, or that lacks "ok", throws here and ends in
                // the catch below as a failure message.
                val resposta = ponte("identificar_produto", arrayOf(bruto))
                if (resposta.getBoolean("ok")) {
                    // The caller receives the product id as a string, not the whole product.
                    aoEncontrar(resposta.getJSONObject("produto").getString("id"))
                } else {
                    aviso.value = resposta.getString("erro")
                    // Only a "not found" reply marks the code as unknown. A thrown failure, such
                    // as a network error, leaves it unmarked, so the same code can be tried again.
                    desconhecido.value = bruto
                }
            } catch (e: Exception) {
                aviso.value = textoDeFalha(e)
            } finally {
                // Runs on success, on a "not found" reply, on failure and on cancellation, so the
                // screen never stays stuck in "Procurando…".
                procurando.value = false
            }
        }
    }

    // The system back gesture leaves the screen the same way as the top bar.
    BackHandler(onBack = aoVoltar)

    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        TopoDaTela(
            "Bipar",
            aoVoltar,
            "Abre a ficha do produto",
        )
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .weight(1f)
                .clip(RoundedCornerShape(20.dp))
                .background(Color.White),
        ) {
            Column(modifier = Modifier.fillMaxSize()) {
                ComPermissaoDeCamera {
                    VisorComDica(
                        dica = if (procurando.value) "Procurando…" else "Aponte para o código de barras",
                        aoLer = { buscarCodigo(it) },
                        // O código desconhecido já mostrado não dispara de novo.
                        ignorar = { it == desconhecido.value },
                    )
                }
            }

            // O carregando da busca: discreto, no canto do visor.
            if (procurando.value) {
                CircularProgressIndicator(
                    modifier = Modifier.align(Alignment.TopEnd).padding(14.dp).size(28.dp),
                    color = Color.White,
                    strokeWidth = 3.dp,
                )
            }
        }

        // Código que o sistema não conhece: o aviso, o código e o botão
        // "Cadastrar".
        desconhecido.value?.let { codigoIgnorado ->
            BlocoBranco(espaco = 10) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(modifier = Modifier.weight(1f)) {
                        Text(
                            aviso.value ?: "Código não cadastrado",
                            color = alerta,
                            style = MaterialTheme.typography.titleSmall,
                        )
                        Text(codigoIgnorado, fontFamily = fonteMono, style = MaterialTheme.typography.bodyMedium)
                    }
                }
                Button(
                    onClick = { aoCadastrar(codigoIgnorado) },
                    modifier = Modifier.fillMaxWidth().height(56.dp),
                ) { Text("Cadastrar") }
            }
        }

        // Sem código desconhecido, o aviso (por exemplo, erro de rede)
        // aparece sozinho.
        if (desconhecido.value == null) {
            // With an unknown code the message is shown inside the block above, so it is shown
            // here only when there is none.
            aviso.value?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        }

        // CAMPO para digitar o código à mão. Enter ou a seta buscam
        // EXATAMENTE como a leitura da câmera.
        OutlinedTextField(
            value = codigo,
            onValueChange = { codigo = it.trim() },
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text("Ou digite o código") },
            trailingIcon = {
                IconButton(
                    onClick = { buscarCodigo(codigo) },
                    modifier = Modifier.size(48.dp),
                    enabled = codigo.isNotBlank() && !procurando.value,
                ) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowForward,
                        contentDescription = "Procurar o código",
                        tint = if (codigo.isNotBlank()) azulBalcao else textoSuave,
                    )
                }
            },
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Search,
            ),
            keyboardActions = KeyboardActions(onSearch = { buscarCodigo(codigo) }),
            singleLine = true,
            shape = RoundedCornerShape(16.dp),
            colors = coresCampoBranco(),
        )
    }
}

/**
 * A câmera do celular como leitora de código de barras. Decodifica o
 * código no próprio aparelho (ML Kit) e entrega o código JÁ LIDO em
 * [aoLer]; códigos para os quais [ignorar] responde true são descartados.
 * O que fazer com o código é assunto da tela que abriu o leitor.
 */
@Composable
fun CameraLeitora(
    modifier: Modifier = Modifier,
    ignorar: (String) -> Boolean = { false },
    aoLer: (String) -> Unit,
    lerQrCode: Boolean = false,
) {
    // Os callbacks atuais ficam em holders pro AndroidView (criado UMA vez)
    // não prender a versão velha da composition.
    val ignorarAtual = rememberUpdatedState(ignorar)
    // The analyzer lambda is created once in the factory and reads these holders, so it always
    // calls the latest callbacks.
    val aoLerAtual = rememberUpdatedState(aoLer)
    // O owner do ciclo de vida, lido no corpo da composição.
    val ciclo = LocalLifecycleOwner.current

    // Uma thread só pra análise dos frames (o scanner não roda na thread de UI).
    val executor = remember { Executors.newSingleThreadExecutor() }
    // O decoder: formatos de PRODUTO (EAN-13/8, UPC-A/E, Code128) ou só o QR.
    val scanner = remember(lerQrCode) {
        val builder = if (lerQrCode) {
            BarcodeScannerOptions.Builder().setBarcodeFormats(
                Barcode.FORMAT_QR_CODE,
            )
        } else {
            BarcodeScannerOptions.Builder().setBarcodeFormats(
                Barcode.FORMAT_EAN_13,
                Barcode.FORMAT_EAN_8,
                Barcode.FORMAT_UPC_A,
                Barcode.FORMAT_UPC_E,
                Barcode.FORMAT_CODE_128,
            )
        }
        BarcodeScanning.getClient(builder.build())
    }

    // O "bip" da leitura, gerado na hora. Se não der para criar o gerador
    // de tom, a leitora segue sem som.
    val bip = remember {
        try {
            // Volume 85 on the 0 to 100 scale of ToneGenerator. The constructor can throw when the
            // audio system refuses a generator.
            ToneGenerator(AudioManager.STREAM_MUSIC, 85)
        } catch (e: Throwable) {
            null
        }
    }

    // Recursos que a câmera traz (provedor + casos de uso) e o flag
    // `descartado`, que impede uma análise atrasada de usar o que já foi solto.
    val leitor = remember { EstadoDoLeitor() }

    // Solta tudo ao sair da tela.
    DisposableEffect(Unit) {
        // Its dispose runs once, when this composable leaves the composition.
        DescarteDoLeitor(leitor, this, executor, bip, scanner)
    }

    // AndroidView porque CameraX é biblioteca de VIEW.
    AndroidView(
        factory = { ctx ->
            val preview = PreviewView(ctx)
            val provedorFuturo = ProcessCameraProvider.getInstance(ctx)

            // A mesma etiqueta não dispara o som e a entrega de novo a cada
            // quadro; depois de 2s ela pode ser lida outra vez.
            var ultimoLido = ""
            var ultimoLidoEm = 0L

            provedorFuturo.addListener(
                {
                    // Se a tela saiu enquanto o provedor era obtido, a câmera nem liga.
                    if (leitor.descartado) return@addListener
                    // get() pode falhar (sem câmera utilizável): desliga a leitora
                    // em vez de derrubar a tela.
                    val provedor = try {
                        // Failures of the future, such as no usable camera, surface here and not
                        // as a crash.
                        provedorFuturo.get()
                    } catch (e: Throwable) {
                        return@addListener
                    }

                    // The preview feeds the PreviewView returned by this factory.
                    val previa = Preview.Builder().build().also { it.setSurfaceProvider(preview.surfaceProvider) }
                    val analise = ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .build()
                        .apply {
                            // ImageAnalysis sends no new frame until the current one is closed.
                            // Every path below must close the frame, here or inside analisar, or
                            // the preview keeps running while reading stops.
                            setAnalyzer(executor) { quadro ->
                                // Se a tela saiu, o quadro que ainda estava na
                                // fila só é fechado.
                                if (leitor.descartado) {
                                    quadro.close()
                                } else analisar(scanner, quadro) { lido ->
                                    if (!leitor.descartado && !ignorarAtual.value(lido)) {
                                        val agora = System.currentTimeMillis()
                                        // A different code is always delivered. The same code is
                                        // delivered again only after more than 2000 ms. The time
                                        // is updated only when a code is delivered. Example: read
                                        // at 1000, then seen again at 2500 and skipped, at 3000
                                        // still skipped, and at 3001 delivered again.
                                        if (lido != ultimoLido || agora - ultimoLidoEm > 2000L) {
                                            ultimoLido = lido
                                            ultimoLidoEm = agora
                                            // O flag fica sob o cadeado do leitor
                                            // para o bip não tocar depois do descarte.
                                            synchronized(leitor) {
                                                if (!leitor.descartado) {
                                                    try {
                                                        // The tone lasts 120 ms. A null generator or a
                                                        // failure to play only skips the sound.
                                                        bip?.startTone(ToneGenerator.TONE_PROP_BEEP, 120)
                                                    } catch (e: Throwable) {
                                                    }
                                                }
                                            }
                                            // Entrega na thread principal, se a tela
                                            // ainda estiver aberta.
                                            preview.post {
                                                // The posted block can run after the screen has
                                                // left, so the flag is checked again on the main
                                                // thread.
                                                if (!leitor.descartado) aoLerAtual.value(lido)
                                            }
                                        }
                                    }
                                }
                            }
                        }

                    try {
                        // Solta os casos de uso de uma ligação anterior antes de ligar de novo.
                        if (leitor.casosDeUso.isNotEmpty()) {
                            // Unbinding the old pair first keeps a rebind from leaving stale use
                            // cases attached to the camera.
                            provedor.unbind(*leitor.casosDeUso.toTypedArray())
                        }
                        // This listener runs on the main executor, where CameraX expects binding.
                        // The camera follows the screen's lifecycle owner and stops when that
                        // lifecycle stops.
                        provedor.bindToLifecycle(
                            ciclo,
                            CameraSelector.DEFAULT_BACK_CAMERA,
                            previa,
                            analise,
                        )
                        // Guarda o que a câmera trouxe para soltar ao sair da tela.
                        leitor.provedor = provedor
                        // Stored only after a successful bind, so cleanup never unbinds use cases
                        // that were never bound.
                        leitor.casosDeUso = listOf(previa, analise)
                    } catch (e: Throwable) {
                        // Falha ao ligar: a tela fica escura, sem derrubar o app.
                    }
                },
                ContextCompat.getMainExecutor(ctx),
            )

            preview
        },
        modifier = modifier,
    )
}

/**
 * Passa um quadro pelo scanner e entrega o primeiro código não vazio.
 * O quadro é fechado em qualquer caso: código lido, quadro sem código ou
 * falha síncrona do scanner.
 */
@Suppress("UnsafeOptInUsageError")
private fun analisar(scanner: BarcodeScanner, quadro: ImageProxy, aoLer: (String) -> Unit) {
    // A null image still has to be closed, or analysis stalls (see the analyzer rule above).
    val imagem = quadro.image
    if (imagem == null) {
        quadro.close()
        return
    }
    try {
        // The frame's rotation is passed on so codes filmed sideways are still decoded.
        val entrada = InputImage.fromMediaImage(imagem, quadro.imageInfo.rotationDegrees)
        scanner.process(entrada)
            .addOnSuccessListener { codigos ->
                val lido = codigos.firstOrNull { !it.rawValue.isNullOrBlank() }?.rawValue
                if (lido != null) aoLer(lido)
            }
            .addOnCompleteListener { quadro.close() }
    } catch (e: Exception) {
        // Falha síncrona: solta o quadro na hora.
        quadro.close()
    }
}
