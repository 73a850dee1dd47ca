/*
 * Lets the cashier choose a paired Bluetooth thermal printer and send ESC/POS receipts to it. The
 * chosen printer lives in `ponte`, never in local state. `imprimirNaTermica` reads the MAC from
 * `impressora_situacao`, decodes the base64 receipt and passes the bytes to `Termica.imprimir`.
 * `TelaImpressora` checks for a Bluetooth adapter first and the permission second, then lists the
 * paired devices from `lerPareados`. Tapping a device writes it through `impressora_definir` and
 * bumps `recarregar`, which rereads the situation and the paired list; every ON_RESUME bumps it
 * too. The test button asks `ponte` for a test receipt and prints it the same way.
 */
package br.com.taltevia.balcao

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.util.Base64
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.launch

const val SEM_BLUETOOTH =
    "Este aparelho não tem Bluetooth."

/** Diz se o aparelho tem um adaptador Bluetooth. */
fun temBluetooth(contexto: Context): Boolean =
    (contexto.getSystemService(Context.BLUETOOTH_SERVICE) as? android.bluetooth.BluetoothManager)
        ?.adapter != null

/** Manda um cupom pronto (`base64` em ESC/POS) para a térmica escolhida.
 *
 *  Devolve `null` quando imprimiu, ou a mensagem do problema em português. */
suspend fun imprimirNaTermica(contexto: Context, escposBase64: String): String? {
    // The MAC is reread on every call, so a receipt goes to whichever printer was defined last.
    // Errors from `ponte` are not caught here and reach the caller.
    val j = ponte("impressora_situacao")
    val mac = j.optString("mac")
    // A blank MAC means no printer has been chosen yet, so the function returns before decoding
    // anything.
    if (mac.isBlank()) {
        return "Escolha a impressora em Mais › Impressora."
    }

    // Android's `Base64.decode` throws `IllegalArgumentException` on malformed input, and that
    // also reaches the caller. Whatever `Termica.imprimir` returns is returned unchanged: null on
    // success or a message.
    val cupom = Base64.decode(escposBase64, Base64.DEFAULT)
    return Termica.imprimir(contexto, mac, cupom)
}

@Composable
fun TelaImpressora(aoVoltar: () -> Unit) {
    // System back does the same as the top bar's back action.
    BackHandler(onBack = aoVoltar)
    val contexto = LocalContext.current
    val escopo = rememberCoroutineScope()

    // Abaixo do Android 12 não há permissão de Bluetooth a pedir.
    var temPermissao by remember {
        // On API 31 (S) and later, `BLUETOOTH_CONNECT` is checked once, when the state is first
        // remembered. After that only the permission launcher's result changes it.
        mutableStateOf(
            Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
                androidx.core.content.ContextCompat.checkSelfPermission(
                    contexto, Manifest.permission.BLUETOOTH_CONNECT
                ) == PackageManager.PERMISSION_GRANTED
        )
    }
    // A impressora escolhida vem da ponte; esta tela só a exibe e define.
    var mac by remember { mutableStateOf("") }
    // `nome` may be blank even when `mac` is set; the header then shows the MAC as the title.
    var nome by remember { mutableStateOf("") }
    // `falha` holds errors from loading or defining the printer and is shown above every branch.
    // `erroTeste` and `avisoTeste` only hold the test button's outcome.
    var falha by remember { mutableStateOf<String?>(null) }
    var erroTeste by remember { mutableStateOf<String?>(null) }
    var avisoTeste by remember { mutableStateOf<String?>(null) }
    // `imprimindo` disables the test button and blocks a second click while a print is running.
    var imprimindo by remember { mutableStateOf(false) }

    // Sobe toda vez que a tela volta ao primeiro plano (também ao voltar do
    // painel de configurações) e depois de escolher uma impressora.
    var recarregar by remember { mutableIntStateOf(0) }

    // Setting `temPermissao` also changes a key of the remembered paired list. The bonded devices
    // are therefore read right after a grant.
    val permissaoBt = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { temPermissao = it }

    // Each change of `recarregar` cancels the running load and starts a new one. For example, the
    // first ON_RESUME after entering raises it from 0 to 1, so the situation is read twice on
    // entry.
    LaunchedEffect(recarregar) {
        // Clearing first means an old error disappears as soon as a reload starts.
        falha = null
        try {
            val j = ponte("impressora_situacao")
            mac = j.optString("mac")
            nome = j.optString("nome")
        } catch (e: CancellationException) {
            // Cancellation is rethrown so that a restart or leaving the screen is not shown as a
            // failure.
            throw e
        } catch (e: Exception) {
            falha = e.textoDeFalha()
        }
    }

    // Voltar do painel de configurações não é uma navegação nossa, então a
    // lista é recarregada a cada ON_RESUME.
    val owner = LocalLifecycleOwner.current
    // Keyed on the owner, so a new owner gets a fresh observer. `onDispose` removes it, so nothing
    // bumps `recarregar` after the screen is gone. The lifecycle registry replays events up to the
    // current state, so adding the observer while resumed delivers ON_RESUME at once.
    DisposableEffect(owner) {
        val observer = LifecycleEventObserver { _, evento ->
            if (evento == Lifecycle.Event.ON_RESUME) recarregar++
        }
        owner.lifecycle.addObserver(observer)
        onDispose { owner.lifecycle.removeObserver(observer) }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        TopoDaTela(titulo = "Impressora", aoVoltar = aoVoltar, subtitulo = "Térmica Bluetooth 58 mm")

        // This line sits outside the `when`, so a load or define error shows even on the
        // no-Bluetooth and permission screens.
        falha?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        when {
            // The order matters: a missing adapter wins over a missing permission, and the list is
            // shown only when both checks pass. `temBluetooth` runs on every recomposition.
            !temBluetooth(contexto) -> TelaVazia(
                pose = Pose.SUPORTE,
                titulo = "Sem Bluetooth",
                texto = "Este aparelho não tem Bluetooth. A impressão no celular " +
                    "precisa de uma térmica Bluetooth."
            )

            // Below API 31, `temPermissao` starts as true, so this branch never appears there.
            !temPermissao -> TelaVazia(
                pose = Pose.SUPORTE,
                titulo = "Permita o Bluetooth",
                texto = "Para falar com a impressora térmica, o Balcão precisa da " +
                    "permissão de Bluetooth.",
                rotuloAcao = "Permitir Bluetooth",
                aoAgir = { permissaoBt.launch(Manifest.permission.BLUETOOTH_CONNECT) }
            )

            else -> {
                // The bonded devices are read again only when `recarregar` or `temPermissao`
                // changes. Coming back from Android's settings after pairing fires ON_RESUME, so a
                // new pairing appears then.
                val pareados = remember(recarregar, temPermissao) {
                    lerPareados(contexto)
                }

                // The list is also empty when `lerPareados` hit a `SecurityException`, so this
                // message can show when devices are paired but cannot be read.
                if (pareados.isEmpty()) {
                    // `weight(1f)` takes the outer `Column`'s spare height, and the scroll keeps
                    // the text reachable on short screens.
                    Column(
                        modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())
                    ) {
                        TelaVazia(
                            pose = Pose.SUPORTE,
                            titulo = "Pareie a impressora",
                            texto = "Ligue a térmica e pareie nas configurações de " +
                                "Bluetooth do Android; depois volte aqui.",
                            rotuloAcao = "Abrir o Bluetooth",
                            aoAgir = { abrirConfiguracoesBluetooth(contexto) }
                        )
                    }
                } else {
                    Column(
                        modifier = Modifier.weight(1f).verticalScroll(rememberScrollState()),
                        verticalArrangement = Arrangement.spacedBy(12.dp)
                    ) {
                        // O cabeçalho mostra qual está em uso.
                        BlocoBranco {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                // The icon tile is blue when a MAC is set and muted when none is.
                                Box(
                                    modifier = Modifier
                                        .size(48.dp)
                                        .clip(RoundedCornerShape(14.dp))
                                        .background(
                                            if (mac.isNotBlank()) azulFundo
                                            else fundoSuave
                                        ),
                                    contentAlignment = Alignment.Center
                                ) {
                                    Icon(
                                        Icons.Filled.Print,
                                        contentDescription = null,
                                        tint = if (mac.isNotBlank()) azulBalcao
                                        else textoSuave
                                    )
                                }
                                Spacer(Modifier.width(14.dp))
                                Column(modifier = Modifier.weight(1f)) {
                                    Text(
                                        "Impressora escolhida",
                                        style = MaterialTheme.typography.labelMedium,
                                        color = textoSuave
                                    )
                                    if (mac.isNotBlank()) {
                                        // With nome "" and mac "00:11:22:33:44:55", the title and
                                        // the line below both show that MAC.
                                        Text(
                                            nome.ifBlank { mac },
                                            style = MaterialTheme.typography.titleLarge
                                        )
                                        Text(
                                            mac,
                                            style = MaterialTheme.typography.bodySmall,
                                            fontFamily = fonteMono,
                                            color = textoSuave
                                        )
                                    } else {
                                        Text(
                                            "Nenhuma ainda",
                                            style = MaterialTheme.typography.titleMedium
                                        )
                                        Text(
                                            "Toque numa das pareadas abaixo.",
                                            style = MaterialTheme.typography.bodySmall
                                        )
                                    }
                                }
                                // The "Em uso" badge follows the stored MAC only, not whether that
                                // device is still in the paired list.
                                if (mac.isNotBlank()) {
                                    SeloColorido("Em uso", Sucesso, SucessoFundo)
                                }
                            }
                        }

                        // Pareadas: o caixa não digita MAC — toca, e a unidade
                        // passa a imprimir por ela.
                        Text(
                            "PAREADAS",
                            style = MaterialTheme.typography.labelMedium,
                            color = textoSuave,
                            modifier = Modifier.padding(start = 4.dp)
                        )
                        Column(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(16.dp))
                                .background(Color.White)
                        ) {
                            // Each pair is (address, display name), and the name already falls
                            // back to the address in `lerPareados`.
                            pareados.forEachIndexed { i, (endereco, nomeDispositivo) ->
                                if (i > 0) {
                                    // A divider is drawn only before rows after the first, so
                                    // three devices get two dividers.
                                    HorizontalDivider(
                                        modifier = Modifier.padding(start = 16.dp),
                                        color = borda
                                    )
                                }
                                // This is an exact string comparison, so the stored MAC must be
                                // written exactly as Android reports the address.
                                val escolhida = endereco == mac
                                Row(
                                    modifier = Modifier
                                        .fillMaxWidth()
                                        .heightIn(min = 60.dp)
                                        .clickable(role = Role.RadioButton) {
                                            // The coroutine runs in the screen's scope, so it is
                                            // cancelled if the screen leaves composition.
                                            escopo.launch {
                                                try {
                                                    // The selection is never set locally. The checkmark
                                                    // and header move only after `ponte` confirms and
                                                    // the reload rereads `mac` and `nome`.
                                                    val r = ponte(
                                                        "impressora_definir", endereco, nomeDispositivo
                                                    )
                                                    // Se a ponte não gravou, o caixa
                                                    // vê o erro em vez do selo.
                                                    if (r.has("erro")) {
                                                        // The text under `erro` is shown as is, and the
                                                        // current choice stays unchanged.
                                                        falha = r.getString("erro")
                                                    } else {
                                                        recarregar++
                                                    }
                                                } catch (e: Exception) {
                                                    falha = e.textoDeFalha()
                                                }
                                            }
                                        }
                                        .padding(horizontal = 16.dp, vertical = 10.dp),
                                    verticalAlignment = Alignment.CenterVertically
                                ) {
                                    Column(
                                        modifier = Modifier.weight(1f)
                                    ) {
                                        Text(
                                            nomeDispositivo,
                                            style = MaterialTheme.typography.titleMedium,
                                            color = if (escolhida) azulBalcao
                                            else textoForte
                                        )
                                        Text(
                                            endereco,
                                            style = MaterialTheme.typography.bodySmall,
                                            fontFamily = fonteMono,
                                            color = textoSuave
                                        )
                                    }
                                    if (escolhida) {
                                        Icon(
                                            Icons.Filled.CheckCircle,
                                            contentDescription = "Escolhida",
                                            tint = azulBalcao
                                        )
                                    }
                                }
                            }
                        }

                        // Returning from Android's settings triggers ON_RESUME, which reloads both
                        // the choice and the paired list.
                        TextButton(
                            onClick = { abrirConfiguracoesBluetooth(contexto) },
                            modifier = Modifier.height(48.dp)
                        ) {
                            Icon(Icons.Filled.Settings, contentDescription = null)
                            Text("  Parear outra em Configurações")
                        }
                    }

                    // O teste: um cupom montado pela ponte e enviado para a
                    // impressora escolhida.
                    avisoTeste?.let {
                        Text(it, color = sucesso, style = MaterialTheme.typography.titleSmall)
                    }
                    erroTeste?.let { Text(it, color = MaterialTheme.colorScheme.error) }

                    // For example, with no printer chosen the button stays disabled even when
                    // nothing is printing.
                    val podeImprimir = !imprimindo && mac.isNotBlank()
                    Button(
                        onClick = {
                            if (imprimindo) return@Button
                            imprimindo = true
                            erroTeste = null
                            avisoTeste = null
                            escopo.launch {
                                try {
                                    val j = ponte("imprimir_teste")
                                    // A reply without `ok` counts as a failure, and a reply
                                    // without `erro` gets the fixed message.
                                    if (!j.optBoolean("ok")) {
                                        erroTeste = j.optString(
                                            "erro", "Não deu para montar o cupom de teste."
                                        )
                                        // Returning here still runs the `finally` below, so
                                        // `imprimindo` is reset.
                                        return@launch
                                    }
                                    // `getString` throws if `escpos` is missing. The catch below
                                    // turns that into `erroTeste`.
                                    val cupom = Base64.decode(
                                        j.getString("escpos"), Base64.DEFAULT
                                    )
                                    // `mac` is read when the coroutine reaches this line, so it is
                                    // the choice stored at that moment.
                                    val problema = Termica.imprimir(contexto, mac, cupom)
                                    // A null result from `Termica.imprimir` means success; any
                                    // other value is the message to show.
                                    if (problema == null) {
                                        avisoTeste = "✓ Teste enviado."
                                    } else {
                                        erroTeste = problema
                                    }
                                } catch (e: Exception) {
                                    erroTeste = e.textoDeFalha()
                                } finally {
                                    // This resets on success, on a reported problem, on an
                                    // exception and on the early return, so the button always
                                    // comes back.
                                    imprimindo = false
                                }
                            }
                        },
                        enabled = podeImprimir,
                        modifier = Modifier.fillMaxWidth().height(56.dp)
                    ) {
                        Text(if (imprimindo) "Imprimindo…" else "Imprimir teste")
                    }
                }
            }
        }
    }
}

/** Abre a tela de Bluetooth do próprio Android, onde o pareamento acontece.
 *  Se não abrir, segue sem erro. */
private fun abrirConfiguracoesBluetooth(context: Context) {
    // `FLAG_ACTIVITY_NEW_TASK` allows starting from a context that is not an Activity.
    // `runCatching` swallows any failure to start, and the user sees nothing.
    runCatching {
        context.startActivity(
            android.content.Intent(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK)
        )
    }
}

/** Os aparelhos Bluetooth já emparelhados pelo Android, em ordem de nome. */
private fun lerPareados(contexto: Context): List<Pair<String, String>> = try {
    // The same adapter lookup as `temBluetooth`: a missing service or adapter gives null.
    val adapter = (contexto.getSystemService(Context.BLUETOOTH_SERVICE)
            as? android.bluetooth.BluetoothManager)
        ?.adapter
    // A null adapter or a null bonded set ends in an empty list. A device without a name sorts and
    // shows by its address. Sorting ignores case, so "beta" and "Alpha" come out as Alpha, beta.
    adapter?.bondedDevices
        ?.map { it.address to (it.name ?: it.address) }
        ?.sortedBy { it.second.lowercase() }
        ?: emptyList()
} catch (e: SecurityException) {
    // Sem a permissão de Bluetooth, a lista fica vazia.
    emptyList()
}
