/*
 * Runs the app's Compose root and the bridge to a Python module named balcao_ponte. Each bridge
 * call runs on one daemon thread, starts the Python runtime on first use from contextoDoApp, and
 * parses the reply as a JSONObject. App runs startup through configurar and preparar and picks the
 * login or connection screen. Once inside, it rereads the cloud status on each tab change, and
 * every two minutes it syncs if that status says the cloud is configured. Screens and helpers
 * share state by receiving the MutableState holders themselves, and the helpers launch their
 * bridge work on the caller's CoroutineScope. contextoDoApp must be set before the first bridge
 * call, or ponte throws.
 */
package br.com.taltevia.balcao

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.Image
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
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Default sentence that textoDeFalha logs and returns when the caller passes no text of its own;
 * telaConectar, criar and TelaInicio all rely on this default.
 */
const val TEXTO_FALHA = "Não deu certo agora. Tente de novo; se repetir, fale com o suporte."

/**
 * 🟢 Raiz do app: o programa pode achar o Python depois de acordado.
 */
var contextoDoApp: Context? = null

/**
 * 🧠 Uma fila só: as chamadas ao Python rodam uma de cada vez, numa thread própria.
 */
private val filaDoPython: ExecutorCoroutineDispatcher = Executors
    .newSingleThreadExecutor { tarefa -> Thread(tarefa, "balcao-python").apply { isDaemon = true } }
    .asCoroutineDispatcher()

// Aviso compartilhado entre as telas
internal val pedidoDeTrava = mutableStateOf(0)

/**
 * 🔌 Ponte com o cérebro: liga o Python uma vez e devolve o que ele respondeu.
 */
internal suspend fun ponte(funcao: String, vararg argumentos: String): JSONObject =
    withContext(filaDoPython) {
        // isStarted and start both run on the single thread behind filaDoPython, so two concurrent
        // ponte calls cannot both start the runtime. If contextoDoApp is still null here, the
        // IllegalStateException reaches the caller of ponte.
        if (!Python.isStarted()) {
            Python.start(AndroidPlatform(contextoDoApp ?: throw IllegalStateException("app sem contexto")))
        }
        // The module is looked up on every call. The Python function named by funcao receives the
        // arguments as strings, and its return value is turned into text with toString before
        // parsing.
        val modulo = Python.getInstance().getModule("balcao_ponte")
        // JSONObject's constructor throws JSONException when the text is not a JSON object, so a
        // malformed reply fails like any other error; the calls in this file wrap ponte in try or
        // runCatching.
        JSONObject(modulo.callAttr(funcao, *argumentos).toString())
    }

/**
 * A mesma ponte, com os argumentos num Array: ponte("f", arrayOf(a, b)).
 */
@JvmName("ponteComLista")
internal suspend fun ponte(funcao: String, argumentos: Array<String>): JSONObject = ponte(funcao, *argumentos)

/**
 * 🧾 Trocar o diário técnico por uma frase: o que quebrou vai para o log, não para a tela.
 */
internal fun textoDeFalha(
    erro: Throwable,
    texto: String = TEXTO_FALHA,
): String {
    // The exception goes only to Logcat, at warn level under tag Balcao, and the returned text is
    // what the screen shows. Passing a custom texto changes both the log message and the on-screen
    // sentence.
    Log.w("Balcao", texto, erro)
    return texto
}

// Cinco minutos
private const val TRAVAR_DEPOIS_DE_MS = 300_000L

// Sincroniza a cada dois minutos
private const val SINCRONIZAR_A_CADA_MS = 120_000L

/**
 * Root composable. It owns the app-level state and runs the startup, lock, tour and sync effects,
 * then hands the holders to CascaDoApp for drawing; pastaDados and aparelhoId are only forwarded
 * to preparar.
 */
@Composable
fun App(pastaDados: String, aparelhoId: String) {
    // The shell (CascaDoApp) and the helpers it calls receive the MutableState holders and
    // write them back; the delegates serve App's own code.
    val telaState = remember { mutableStateOf<Tela>(Tela.Preparando) }
    var tela by telaState
    val versaoState = remember { mutableStateOf("") }
    var versao by versaoState
    val temPinState = remember { mutableStateOf(false) }
    var temPin by temPinState
    val temBiometriaState = remember { mutableStateOf(false) }
    var temBiometria by temBiometriaState
    val falhaState = remember { mutableStateOf<String?>(null) }
    var falha by falhaState
    val tentativaState = remember { mutableStateOf(0) }
    var tentativa by tentativaState
    val nuvemState = remember { mutableStateOf<JSONObject?>(null) }
    var nuvem by nuvemState
    val sincronizandoState = remember { mutableStateOf(false) }
    val mostrarPinState = remember { mutableStateOf(false) }
    var mostrarPin by mostrarPinState
    val recadoState = remember { mutableStateOf<String?>(null) }
    var recado by recadoState
    val recadoTituloState = remember { mutableStateOf<String?>(null) }
    var recadoTitulo by recadoTituloState
    val carregadoState = remember { mutableStateOf(false) }
    val tourEtapaState = remember { mutableStateOf<Int?>(null) }
    var tourEtapa by tourEtapaState
    val tourBoasVindasState = remember { mutableStateOf(false) }
    var tourBoasVindas by tourBoasVindasState
    // Para não perguntar duas vezes na mesma abertura se o cliente quer o roteiro.
    var tourConferido by remember { mutableStateOf(false) }
    // Remembered once, so ComAlvosDoTour receives the same instance on every recomposition.
    val tour = remember { AlvosDoTour() }
    val travadoState = remember { mutableStateOf(false) }
    var travado by travadoState
    val scope = rememberCoroutineScope()
    // Non-null only while the current screen is a Tela.Dentro. Several effects below key on it, or
    // on dentro != null, to start and stop with the logged-in area.
    val dentro = (tela as? Tela.Dentro)
    // Keeps the last Tela.Dentro after tela moves elsewhere, for example to Preparando after a
    // remote wipe; App itself only ever writes non-null values into it.
    val ultimoDentroState = remember { mutableStateOf<Tela.Dentro?>(null) }
    var ultimoDentro by ultimoDentroState
    val aba = dentro?.aba
    LaunchedEffect(dentro) { if (dentro != null) ultimoDentro = dentro }
    // assinatura is null until lerNuvem gets a reply, and null again after a failed reread. That
    // leaves bloqueado false and every plan feature counted as allowed.
    val assinatura = nuvem?.optJSONObject("assinatura")
    // Fora das telas de entrada a assinatura pode bloquear o app.
    val logado = tela !is Tela.Preparando && tela !is Tela.Conectar && tela !is Tela.Entrar
    // Example: on a Dentro screen with assinatura {"liberado": false}, bloqueado is true. A
    // missing liberado key, or no assinatura at all, counts as allowed.
    val bloqueado = logado && assinatura?.optBoolean("liberado", true) == false
    val trava by pedidoDeTrava
    // pedidoDeTrava is a counter that is bumped to ask for a lock. Each new value relaunches this
    // effect, and it locks only if the user is past the entry screens at that moment, so a bump
    // made on an entry screen is not replayed after login.
    LaunchedEffect(trava) { if (trava > 0 && logado) travado = true }
    // Moving to Preparando, Conectar or Entrar clears the lock, so travado is false on the entry
    // screens once this effect has run.
    LaunchedEffect(logado) { if (!logado) travado = false }

    val recursos = assinatura?.optJSONObject("recursos")
    val naPlano =
        listOf("pedidos_site", "relatorios_completos", "nfce", "lista_compras").filterNot { liberado(recursos, it) }.toSet()
    // Startup, keyed on tentativa. It runs on the first composition and again whenever tentativa
    // takes a new value, which is how sincronizar restarts the app after a remote wipe.
    LaunchedEffect(tentativa) {
        // Clears the previous error first, so a retry does not keep showing the old failure while
        // it runs.
        falha = null
        try {
            val dadosAparelho = JSONObject()
                .put("modelo", "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}".trim())
                .put("android", android.os.Build.VERSION.RELEASE)
            // Versão instalada do app, vazia se não der para ler.
            val versaoApp = runCatching {
                // If the context is missing, contextoDoApp!! throws inside runCatching. Like a
                // failed package lookup, this only gives a null version and an empty app field.
                val ctx = contextoDoApp!!
                ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
            }.getOrNull()
            // put changes dadosAparelho itself, so app is the same object; "preparar" receives model,
            // Android release and app version as one JSON string.
            val app = dadosAparelho.put("app", versaoApp ?: "")
            // arrayOf selects the Array overload of ponte, which spreads into the vararg one. The
            // two need different JVM names because a vararg String parameter also compiles to a
            // String array. configurar always runs before preparar.
            ponte("configurar", arrayOf("0"))
            val preparado = ponte("preparar", arrayOf(
                pastaDados,
                aparelhoId,
                app.toString(),
            ))
            // getString and getBoolean throw when versao_gestao or tem_usuarios is absent. The
            // whole startup then goes to the catch, and tela stays on Preparando with falha set.
            // tem_pin and tem_biometria just default to false.
            versao = preparado.getString("versao_gestao")
            temPin = preparado.optBoolean("tem_pin")
            temBiometria = preparado.optBoolean("tem_biometria")
            // optString gives an empty string when apagado is absent, and takeUnless turns blank
            // into null. So only a non-blank message opens the blocked-phone dialog, and startup
            // still goes on to choose a screen.
            val apagado = preparado.optString("apagado").takeUnless { it.isBlank() }
            if (apagado != null) {
                recadoTitulo = "Celular bloqueado"
                recado = apagado
            }
            tela = if (preparado.getBoolean("tem_usuarios")) Tela.Entrar else Tela.Conectar
            // Warm-up failures are swallowed, so they never turn a successful startup into an
            // error. Because ponte runs on one thread, bridge calls made meanwhile by the new
            // screen wait behind it.
            runCatching { ponte("aquecer", emptyArray()) }
        } catch (ex: Exception) {
            // Any failure above, including JSON errors, ends here with a retry hint and leaves
            // tela unchanged.
            falha = textoDeFalha(ex, "Não deu para abrir os dados do app. Toque em Tentar de novo.")
        }
    }
    // Voltar à entrada permite oferecer o roteiro de novo.
    val abrindo = tela is Tela.Entrar || tela is Tela.Conectar
    // Keyed on the boolean, so it fires on each switch into Entrar or Conectar. Resetting
    // tourConferido lets the next entry into Dentro ask the bridge again.
    LaunchedEffect(abrindo) { if (abrindo) tourConferido = false }
    // O roteiro só é oferecido depois de entrar.
    LaunchedEffect(dentro != null) {
        // The key is dentro != null rather than dentro, so tab changes inside do not rerun this;
        // it runs once per entry into the logged-in area.
        if (dentro == null || tourConferido) return@LaunchedEffect
        // Marked before the bridge call, so a failed or negative tour_situacao still counts as
        // checked for this opening.
        tourConferido = true
        val situacao = runCatching {
            ponte("tour_situacao", emptyArray())
        }.getOrNull() ?: return@LaunchedEffect
        if (!situacao.optBoolean("oferecer")) return@LaunchedEffect
        // If the user leaves Dentro during this 600 ms pause, the key changes and the coroutine is
        // cancelled, so the tour does not start.
        delay(600)
        // dentro is the value captured when the effect launched. A tab picked during the pause is
        // replaced by INICIO, and the captured screen's other fields are kept.
        tela = dentro.copy(aba = Aba.INICIO)
        tourEtapa = 0
        tourBoasVindas = true
    }
    // Relê a nuvem a cada troca de aba.
    LaunchedEffect(aba) { if (dentro != null) lerNuvem(nuvemState) }
    // The loop waits before its first sync, so nothing syncs at entry. Leaving Dentro changes the
    // key and cancels the loop, even in the middle of a delay.
    LaunchedEffect(dentro != null) {
        if (dentro == null) return@LaunchedEffect
        // De dois em dois minutos.
        while (true) {
            delay(SINCRONIZAR_A_CADA_MS)
            // Syncs only when the last status says configurada is true. With nuvem null after a
            // failed read, no sync is attempted until a tab change rereads it.
            if (nuvem?.optBoolean("configurada") == true)
                // sincronizar launches on the composition's scope, not this effect's, so a sync in
                // flight survives the loop's cancellation. Its busy flag makes a tick that
                // overlaps a running sync do nothing.
                sincronizar(scope, sincronizandoState, recadoTituloState, recadoState, nuvemState, telaState, tentativaState)
            if (dentro == null) break
        }
    }

    val ctx = LocalContext.current
    // Voltar leva para a aba Início.
    BackHandler(enabled = dentro != null && dentro.aba != Aba.INICIO) {
        // Enabled only inside Dentro on a tab other than INICIO; on INICIO or the entry screens,
        // back presses go to the default handling.
        if (dentro != null) tela = dentro.copy(aba = Aba.INICIO)
    }
    // The remembered tour instance wraps the whole shell. TelaInicio marks its sales card with
    // alvoDoTour("inicio.vendas").
    ComAlvosDoTour(tour) { CascaDoApp(dentro, bloqueado, telaState, scope, assinatura, recursos, ctx, naPlano, nuvemState, sincronizandoState, recadoTituloState, recadoState, tentativaState, carregadoState, ultimoDentroState, falhaState, versaoState, temPinState, temBiometriaState, mostrarPinState, tourBoasVindasState, tourEtapaState, travadoState) }
    if (mostrarPin) {
        // aoMudar stores the boolean the dialog reports in temPin and closes the dialog; aoFechar
        // only closes it.
        DialogoPin(temPin, aoFechar = { mostrarPin = false }, aoMudar = { alterado -> temPin = alterado; mostrarPin = false })
    }
    // Shows while recado is non-null. Dismissing and confirming both clear the message and the
    // title, so a later message without a title does not keep the old one.
    recado?.let { mensagem ->
        AlertDialog(
            onDismissRequest = {
                recado = null
                recadoTitulo = null
            },
            confirmButton = {
                TextButton(onClick = {
                    recado = null
                    recadoTitulo = null
                }) {
                    Text("Entendi")
                }
            },
            title = recadoTitulo?.let { titulo -> @Composable { Text(titulo) } },
            text = {
                Text(mensagem)
            },
        )
    }
}

/**
 * Plain wrappers over MutableState holders: each reads or writes .value directly. A read made
 * during composition therefore subscribes the caller to that state, the same as reading the
 * delegate.
 */
internal fun readTela(state: MutableState<Tela>): Tela = state.value
internal fun readTextoA(state: MutableState<String>): String = state.value
internal fun readFlagA(state: MutableState<Boolean>): Boolean = state.value
internal fun writeFlagA(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun readFlagB(state: MutableState<Boolean>): Boolean = state.value
internal fun writeTemBiometria(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun readTextoB(state: MutableState<String>): String = state.value
internal fun readTentativa(state: MutableState<Int>): Int = state.value
/**
 * Code outside App can bump the startup key through this; any value different from the current one
 * reruns App's startup effect.
 */
internal fun writeTentativa(state: MutableState<Int>, value: Int) {
    state.value = value
}
internal fun readNuvem(state: MutableState<JSONObject?>): JSONObject? = state.value
internal fun readSincronizando(state: MutableState<Boolean>): Boolean = state.value
private fun writeSincronizando(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun readFlagC(state: MutableState<Boolean>): Boolean = state.value
internal fun writeFlagC(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun readTextoC(state: MutableState<String?>): String? = state.value
private fun readTextoD(state: MutableState<String>): String = state.value
internal fun readFlagD(state: MutableState<Boolean>): Boolean = state.value
internal fun writeFlagD(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun readEtapaTour(state: MutableState<Int?>): Int? = state.value
internal fun readFlagE(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagE(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun readFlagF(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagF(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
internal fun readFlagG(state: MutableState<Boolean>): Boolean = state.value
private fun writeFlagG(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}
/**
 * Reads the holder App passes as ultimoDentroState.
 */
internal fun readTelaDentro(state: MutableState<Tela.Dentro?>): Tela.Dentro? = state.value
private fun readContador(state: MutableState<Int>): Int = state.value

// Diz se um recurso está liberado pelo plano. Só bloqueia quando a nuvem
// disse explicitamente liberado=false. Sem entrada para o recurso, libera.
private fun liberado(nuvem: JSONObject?, campo: String): Boolean {
    // Example: with nuvem {"nfce": {"liberado": false}}, campo "nfce" gives false. An absent
    // campo, an entry that is not an object, or an entry without liberado all give true.
    val cap = nuvem?.optJSONObject(campo) ?: return true
    return cap.optBoolean("liberado", true)
}

// Se o recurso estiver liberado, executa. Se não, mostra o bloqueio.
internal fun abrirSe(nuvem: JSONObject?, recadoTitulo: MutableState<String?>, recado: MutableState<String?>, campo: String, abrir: () -> Unit) {
    // nuvem is never null in the else branch, because liberado allows everything for a null nuvem.
    if (liberado(nuvem, campo)) {
        abrir()
    } else {
        recadoTitulo.value = "Recurso de outro plano"
        // An entry without mensagem gives an empty string. That still opens App's dialog, with the
        // title and empty text.
        recado.value = nuvem?.optJSONObject(campo)?.optString("mensagem")
    }
}

// Puxa a situação da nuvem. Em silêncio: se falhar, a situação fica nula.
private suspend fun lerNuvem(nuvem: MutableState<JSONObject?>) {
    // With no arguments, the vararg overload of ponte is used. Any exception or non-object reply
    // becomes null.
    val st = runCatching { ponte("situacao_nuvem") }.getOrNull()
    // Assigned even on failure, so the last good status is dropped, which lifts bloqueado and plan
    // limits until a reread succeeds.
    nuvem.value = st
}

// Sincroniza com a nuvem. Se a resposta disser que o celular foi apagado,
// mostra o recado, limpa a situação e volta ao preparo com nova tentativa.
// Caso contrário (ou em falha), só relê a situação da nuvem.
internal fun sincronizar(
    scope: CoroutineScope, sincronizando: MutableState<Boolean>,
    recadoTitulo: MutableState<String?>, recado: MutableState<String?>,
    nuvem: MutableState<JSONObject?>, tela: MutableState<Tela>, tentativa: MutableState<Int>,
) {
    // The check and the set run synchronously in the caller, before launch, so a second call
    // before the coroutine finishes returns at once.
    if (sincronizando.value) return
    sincronizando.value = true
    scope.launch {
        try {
            // runCatching swallows bridge errors, so a failed sync goes to the else branch and
            // only rereads the status.
            val res = runCatching { ponte("sincronizar") }.getOrNull()
            // Example: {"apagado": true, "erro": "texto"} shows "texto" titled Celular bloqueado,
            // clears nuvem, returns to Preparando and moves tentativa from, say, 2 to 3, which
            // reruns App's startup.
            if (res != null && res.optBoolean("apagado")) {
                recadoTitulo.value = "Celular bloqueado"
                recado.value = res.optString("erro")
                nuvem.value = null
                tela.value = Tela.Preparando
                tentativa.value++
            } else {
                lerNuvem(nuvem)
            }
        } finally {
            // Cleared in finally, so an exception or cancellation does not leave later syncs
            // blocked.
            sincronizando.value = false
        }
    }
}

// Fecha o tour agora e grava o estado dele em segundo plano, ignorando falhas.
internal fun terminarTour(scope: CoroutineScope, etapaTour: MutableState<Int?>, estado: String) {
    // Cleared before the launch, so the tour closes on this frame whatever the bridge does later.
    // estado goes to tour_marcar unchanged.
    etapaTour.value = null
    scope.launch {
        runCatching { ponte("tour_marcar", estado) }
    }
}

// Liga ou desliga o atalho de digital neste aparelho.
// Ligar pede a digital na hora; desligar avisa a ponte e apaga a marca.
internal fun alternarBiometria(
    scope: CoroutineScope, ctx: Context,
    temBio: MutableState<Boolean>, recadoTitulo: MutableState<String?>,
    recado: MutableState<String?>, ligar: Boolean,
) {
    // Turning the feature off sets temBio to false even when biometria_desligar fails, since
    // runCatching swallows the error.
    if (!ligar) {
        scope.launch {
            runCatching { ponte("biometria_desligar") }
            temBio.value = false
        }
        return
    }
    // Turning it on calls Biometria.pedir. The three-argument alternarBiometria runs in scope only
    // through aoConseguir, and the text handed to aoDesistir becomes the dialog message.
    Biometria.pedir(
        ctx,
        titulo = "Ligar a digital",
        subtitulo = "Confirme para entrar assim da próxima vez",
        aoConseguir = {
            // AlternarBiometria.kt avisa a ponte e mostra o recado do resultado.
            scope.launch { alternarBiometria(temBio, recadoTitulo, recado) }
        },
        aoDesistir = {
            recadoTitulo.value = "Não foi possível ligar"
            recado.value = it
        },
    )
}

// State accessors and setters used by the connection screen, plus the routine that starts
// the connection and runs it in a coroutine. Used here but declared elsewhere in this file:
//   suspend fun ponte(funcao: String, argumentos: Array<String>): JSONObject
//   fun textoDeFalha(e: Throwable, s: String? = null): String
//   fun definirErro(estado: MutableState<String?>, texto: String?)

private fun lerUrl(state: MutableState<String>): String {
    // telaConectar reads these getters inside its coroutine, so the values sent are the ones
    // current when the coroutine reaches them.
    return state.value
}

private fun lerToken(state: MutableState<String>): String {
    return state.value
}

private fun lerTerminal(state: MutableState<String>): String {
    return state.value
}

/**
 * The same direct .value read and write pattern over Boolean holders.
 */
private fun telaConectarLambda10(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun telaConectarLambda11(state: MutableState<Boolean>, valor: Boolean) {
    state.value = valor
}

private fun telaConectarLambda13(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun telaConectarLambda14(state: MutableState<Boolean>, valor: Boolean) {
    state.value = valor
}

private fun telaConectarLambda16(state: MutableState<String?>): String? {
    return state.value
}

/**
 * Links the device to the cloud, either with a scanned invite or with the typed url, token and
 * terminal. The outcome is reported through aoPronto or the erro holder, and the trabalhando
 * holder guards against starting twice.
 */
internal fun telaConectar(
    scope: CoroutineScope,
    trabalhando: MutableState<Boolean>,
    erro: MutableState<String?>,
    aoPronto: () -> Unit,
    url: MutableState<String>,
    token: MutableState<String>,
    terminal: MutableState<String>,
    pelo: String = "manual",
    convite: String = ""
) {
    // Returns at once while a connection is running, so repeated taps send one request.
    if (lerTrabalhando(trabalhando)) {
        return
    }
    definirTrabalhando(trabalhando, true)
    // Clears the earlier error before the request, so a stale message is not shown during the new
    // attempt.
    definirErro(erro, null)
    // "qr" connects with the scanned invite; otherwise the manually entered cloud settings are used.
    scope.launch {
        try {
            // Any pelo other than "qr", including the default "manual", takes the typed-settings
            // path, and convite is then ignored.
            val resposta = if (pelo == "qr") {
                ponte("conectar_pelo_convite", arrayOf(convite))
            } else {
                ponte(
                    "configurar_nuvem",
                    arrayOf(
                        lerUrl(url),
                        lerToken(token),
                        lerTerminal(terminal)
                    )
                )
            }
            // tem_usuarios is read only when ok is true, so a failure reply need not carry it. A
            // missing ok throws into the catch. Example: {"ok": true, "tem_usuarios": false} goes
            // to the middle branch with the register-users hint.
            if (resposta.getBoolean("ok") && resposta.getBoolean("tem_usuarios")) {
                aoPronto()
            } else if (resposta.getBoolean("ok")) {
                definirErro(
                    erro,
                    "Sincronizou, mas a loja ainda n\u00e3o tem usu\u00e1rios. Cadastre no Gest\u00e3o e sincronize de novo."
                )
            } else {
                // A failure reply without erro throws here, and the catch shows the generic text
                // instead.
                definirErro(erro, resposta.getString("erro"))
            }
        } catch (e: Exception) {
            definirErro(erro, textoDeFalha(e))
        } finally {
            // Released in finally, so an exception or cancellation does not leave the flag stuck
            // at true.
            definirTrabalhando(trabalhando, false)
        }
    }
}

/**
 * The same direct .value read and write pattern over Boolean holders.
 */
private fun telaConectarLambda22(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun telaConectarLambda23(state: MutableState<Boolean>, valor: Boolean) {
    state.value = valor
}

/**
 * Dashboard screen. It loads one tela_inicio reply and draws today's sales, the 7-day and month
 * totals, open cash registers, stock alerts and the actions passed in.
 */
@Composable
internal fun TelaInicio(nome: String, teste: String?, aoVender: () -> Unit, aoAbrirCaixa: () -> Unit, aoAbrirEstoque: () -> Unit) {
    val dados = remember { mutableStateOf<JSONObject?>(null) }
    // Keyed on Unit, so the data loads once each time this screen enters composition; leaving and
    // coming back loads it again.
    LaunchedEffect(Unit) {
        dados.value = try {
            ponte("tela_inicio")
        } catch (e: Exception) {
            // A failure becomes a JSON object with only erro, so the when below shows it the same
            // way as an erro sent by the bridge.
            JSONObject().put("erro", textoDeFalha(e))
        }
    }

    Column(
        Modifier
            .verticalScroll(rememberScrollState())
            .padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                // Shows only the first word of the name. Example: "Maria Souza" gives "Olá,
                // Maria"; a name with no space is shown whole.
                Text("Olá, ${nome.substringBefore(' ')}", style = MaterialTheme.typography.headlineMedium)
                Text("Como está a loja hoje", color = textoSuave, style = MaterialTheme.typography.bodyMedium)
            }
            Image(painterResource(R.drawable.logo_balcao), "Balcão", Modifier.height(34.dp))
        }

        // The trial banner shows only for a non-blank teste; the text appends the rest of the
        // sentence after it.
        if (!teste.isNullOrBlank()) {
            RecadoNaTela(
                "$teste. No fim, escolha o plano em Mais › Minha assinatura e siga de onde parou.",
                TipoRecado.ALERTA,
            )
        }

        val d = dados.value
        when {
            // null means the request is still running; the error branch is checked before any data
            // key is read.
            d == null -> Text("Lendo o banco…", color = textoSuave)
            d.has("erro") -> Text(d.getString("erro"), color = MaterialTheme.colorScheme.error)
            else -> {
                // getJSONObject and getInt throw if the reply lacks vendas, hoje, semana, mes or
                // their fields. These keys are expected whenever erro is absent.
                val v = d.getJSONObject("vendas")
                val hoje = v.getJSONObject("hoje")
                // O cartão grande de "Vendas hoje" é o alvo 'inicio.vendas' do tour.
                Card(
                    Modifier.fillMaxWidth().alvoDoTour("inicio.vendas"),
                    colors = CardDefaults.cardColors(containerColor = azulBalcao),
                ) {
                    Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                        Text("Vendas hoje", style = MaterialTheme.typography.labelLarge, color = Color.White.copy(alpha = .8f))
                        Text(
                            "R$ ${hoje.getString("faturamento")}",
                            color = Color.White, fontSize = 34.sp,
                            fontWeight = FontWeight.Bold, fontFamily = fonteMono,
                        )
                        Text("${hoje.getInt("vendas")} venda(s)",
                            style = MaterialTheme.typography.bodyMedium, color = Color.White.copy(alpha = .85f))
                    }
                }
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    // Each pair maps a key under vendas to its card label, giving two equal-width
                    // cards.
                    listOf("semana" to "7 dias", "mes" to "Este mês").forEach { (chave, rotulo) ->
                        val r = v.getJSONObject(chave)
                        Card(Modifier.weight(1f), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                            Column(Modifier.padding(14.dp)) {
                                Text(rotulo, color = textoSuave, style = MaterialTheme.typography.labelMedium)
                                Text("R$ ${r.getString("faturamento")}", fontSize = 18.sp,
                                    fontWeight = FontWeight.Bold, fontFamily = fonteMono)
                                Text("${r.getInt("vendas")} venda(s)", style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }

                Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White)) {
                    Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text("Caixa", style = MaterialTheme.typography.titleMedium)
                        val caixas = d.getJSONArray("caixas")
                        // With no open register, the card offers aoAbrirCaixa instead of a list.
                        if (caixas.length() == 0) {
                            Text("Nenhum caixa aberto na loja.", color = textoSuave)
                            OutlinedButton(aoAbrirCaixa, Modifier.fillMaxWidth().height(48.dp)) {
                                Text("Abrir caixa")
                            }
                        } else {
                            for (i in 0 until caixas.length()) {
                                val c = caixas.getJSONObject(i)
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        Text("${c.getString("terminal")} · ${c.getString("operador")}",
                                            style = MaterialTheme.typography.bodyLarge)
                                        Text("aberto às ${c.getString("desde")}",
                                            style = MaterialTheme.typography.bodySmall)
                                    }
                                    // optString gives an empty string when gaveta is missing, so
                                    // the amount column is shown only for registers that report
                                    // one.
                                    val gaveta = c.optString("gaveta")
                                    if (gaveta.isNotBlank()) {
                                        Text("R$ ${c.getString("gaveta")}", fontWeight = FontWeight.Bold, fontFamily = fonteMono)
                                    }
                                }
                            }
                        }
                    }
                }

                val alertas = d.getJSONArray("alertas")
                // The alerts card and its stock button appear only when the list is non-empty.
                if (alertas.length() > 0) {
                    Card(Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = AlertaFundo)) {
                        Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                            Text("Atenção", style = MaterialTheme.typography.titleMedium, color = alerta)
                            for (i in 0 until alertas.length()) {
                                Text("• ${alertas.getString(i)}", color = textoForte)
                            }
                            TextButton(aoAbrirEstoque) { Text("Ver o estoque") }
                        }
                    }
                }

                Button(aoVender, Modifier.fillMaxWidth().height(56.dp)) {
                    Text("Ir para as Vendas")
                }
            }
        }
    }
}

/**
 * Account signup form. It checks the fields locally, sends them through criar, and then shows the
 * returned key in a dialog that only its confirm button closes. The owner fields show and are
 * required only when temUsuarios is false.
 */
@Composable
internal fun TelaCriarConta(temUsuarios: Boolean, url: String, aoVoltar: () -> Unit, aoPronto: () -> Unit) {
    // Each field keeps its MutableState holder as well as the delegate, because
    // criar receives the holders and reads and writes them outside composition.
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
    // Read-only here; criar sets the error and the in-progress flag.
    val erro by erroState
    val criandoState = remember { mutableStateOf(false) }
    val criando by criandoState
    val chaveDevolvidaState = remember { mutableStateOf<String?>(null) }
    var chaveDevolvida by chaveDevolvidaState
    val scope = rememberCoroutineScope()
    val contexto = LocalContext.current

    // Back is disabled while the request runs or the key dialog is open, so the user cannot leave
    // before seeing the key.
    BackHandler(enabled = !criando && chaveDevolvida == null, onBack = aoVoltar)

    // Depois de criada a conta, a chave fica na tela até a pessoa confirmar.
    val chaveAtual = chaveDevolvida
    if (chaveAtual != null) {
        // onDismissRequest does nothing, so tapping outside or pressing back keeps the dialog.
        // Copiar puts the key on the clipboard and does nothing if the service is unavailable.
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

    // Example: cpfCnpj "123.456.789-01" has 11 digits and passes. The email only needs an "@".
    // When temUsuarios is true, the user name and password are not checked.
    val prontoParaCriar = loja.isNotBlank() &&
        cpfCnpj.filter(Char::isDigit).length >= 11 &&
        emailContato.contains("@") &&
        aceitou &&
        (temUsuarios || (usuarioDono.length >= 3 && senhaDono.length >= 6))

    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).padding(bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The top back arrow is ignored while the request runs, matching the BackHandler rule.
        TopoDaTela(
            "Criar a conta da loja",
            aoVoltar = { if (!criando) aoVoltar() },
            subtitulo = "15 dias grátis no plano Intermediário",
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
        // Spaces are trimmed on every keystroke, so the field never holds leading or trailing
        // spaces.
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

        // Shown only for a store without users; otherwise these holders keep their empty defaults.
        if (!temUsuarios) {
            Text("QUEM ADMINISTRA", style = MaterialTheme.typography.labelMedium, color = TextoSuave)
            OutlinedTextField(
                value = nomeDono, onValueChange = { nomeDono = it },
                modifier = Modifier.fillMaxWidth(),
                label = { Text("Seu nome") },
                singleLine = true,
            )
            // Normalized as typed. Example: " Ana " becomes "ana", which also counts toward the
            // three-character minimum.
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
            // Tapping the sentence toggles the same flag as the checkbox.
            Text(
                "Li e aceito os Termos de Uso e a Política de Privacidade",
                modifier = Modifier.weight(1f).clickable { aceitou = !aceitou },
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Opens the terms page through an ACTION_VIEW intent.
        TextButton(onClick = {
            contexto.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse("https://loja.example/termos.html"))
            )
        }) { Text("Ler os termos") }

        erro?.let { RecadoNaTela(it) }

        // Enabled only when prontoParaCriar holds and no request is running. criar also checks the
        // busy flag.
        Button(
            onClick = {
                criar(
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

// State readers and writers for the account-creation screen, the helper that sends the account
// request, and the small state setters used by the app, connection, login, start and PIN screens.
private fun lerLoja(estado: MutableState<String>) = estado.value

/**
 * Getters that criar uses to read each form field inside its coroutine.
 */
private fun lerDocumento(estado: MutableState<String>) = estado.value

private fun lerEmail(estado: MutableState<String>) = estado.value

private fun lerTelefone(estado: MutableState<String>) = estado.value

private fun lerNome(estado: MutableState<String>) = estado.value

private fun lerLogin(estado: MutableState<String>) = estado.value

private fun lerSenha(estado: MutableState<String>) = estado.value

private fun lerAceite(estado: MutableState<Boolean>) = estado.value

private fun definirAceite(estado: MutableState<Boolean>, valor: Boolean) {
    estado.value = valor
}

private fun lerErro(estado: MutableState<String?>) = estado.value

private fun lerTrabalhando(estado: MutableState<Boolean>) = estado.value

private fun definirTrabalhando(estado: MutableState<Boolean>, valor: Boolean) {
    estado.value = valor
}

private fun lerChave(estado: MutableState<String?>) = estado.value

/**
 * Clears the key before running the action, so the dialog is already gone when the action changes
 * screens.
 */
private fun limparChaveEAcao(acao: () -> Unit, estado: MutableState<String?>) {
    definirChave(estado, null)
    acao()
}

// ---------- criar conta ----------
// Sends the account request through the bridge; ignored while a request is already running.
private fun criar(
    scope: CoroutineScope,
    trabalhando: MutableState<Boolean>,
    erro: MutableState<String?>,
    url: String,
    loja: MutableState<String>,
    documento: MutableState<String>,
    email: MutableState<String>,
    telefone: MutableState<String>,
    nome: MutableState<String>,
    login: MutableState<String>,
    senha: MutableState<String>,
    aceite: MutableState<Boolean>,
    chave: MutableState<String?>
) {
    // Returns at once while a request is running, so repeated taps send one request.
    if (lerTrabalhando(trabalhando)) return
    definirTrabalhando(trabalhando, true)
    definirErro(erro, null)
    scope.launch {
        try {
            // All fields go in one JSON object. When temUsuarios is true, the hidden owner fields
            // are sent with whatever they hold, which is empty by default. aceite goes as a JSON
            // boolean.
            val argumentos = JSONObject()
                .put("loja", lerLoja(loja))
                .put("documento", lerDocumento(documento))
                .put("email", lerEmail(email))
                .put("telefone", lerTelefone(telefone))
                .put("nome", lerNome(nome))
                .put("login", lerLogin(login))
                .put("senha", lerSenha(senha))
                .put("aceite", lerAceite(aceite))
                .put("url", url)
                .toString()
            // The whole form travels as a single string argument to criar_conta.
            val r = ponte("criar_conta", arrayOf(argumentos))
            // optString gives an empty string when chave is missing, and that empty string still
            // opens the key dialog. An ok-false reply without erro sets an empty error text.
            if (r.optBoolean("ok")) definirChave(chave, r.optString("chave"))
            else definirErro(erro, r.optString("erro"))
        } catch (e: Exception) {
            definirErro(erro, textoDeFalha(e))
        } finally {
            definirTrabalhando(trabalhando, false)
        }
    }
}

/**
 * Runs the action only while the holder reads false; otherwise the tap is ignored.
 */
private fun aoClicarSeLivre(acao: () -> Unit, estado: MutableState<Boolean>) {
    if (!lerTrabalhando(estado)) acao()
}

// app
internal fun definirTela(estado: MutableState<Tela>, tela: Tela) { estado.value = tela }

/**
 * Plain setters that write .value; each writes one holder from App's group of state.
 */
internal fun definirAppTexto1(estado: MutableState<String?>, texto: String?) { estado.value = texto }

internal fun definirAppTexto2(estado: MutableState<String?>, texto: String?) { estado.value = texto }

private fun definirAppJson(estado: MutableState<JSONObject?>, json: JSONObject?) { estado.value = json }

internal fun definirAppTexto3(estado: MutableState<String?>, texto: String?) { estado.value = texto }

internal fun definirAppTexto4(estado: MutableState<String?>, texto: String?) { estado.value = texto }

internal fun definirAppNumero(estado: MutableState<Int?>, valor: Int?) { estado.value = valor }

private fun definirAppDentro(estado: MutableState<Tela.Dentro>, dentro: Tela.Dentro) { estado.value = dentro }

// conectar
private fun definirConectarTexto1(estado: MutableState<String>, texto: String) { estado.value = texto }

/**
 * Setters for the connection form's text holders.
 */
private fun definirConectarTexto2(estado: MutableState<String>, texto: String) { estado.value = texto }

private fun definirConectarTexto3(estado: MutableState<String>, texto: String) { estado.value = texto }

private fun definirConectarTexto4(estado: MutableState<String>, texto: String) { estado.value = texto }

// entrar
private fun definirEntrarTexto1(estado: MutableState<String>, texto: String) { estado.value = texto }

/**
 * Setters for the login screen's text holders and its error.
 */
private fun definirEntrarTexto2(estado: MutableState<String>, texto: String) { estado.value = texto }

private fun definirEntrarTexto3(estado: MutableState<String>, texto: String) { estado.value = texto }

internal fun definirErroEntrar(estado: MutableState<String?>, texto: String?) { estado.value = texto }

// inicio
private fun definirInicioJson(estado: MutableState<JSONObject?>, json: JSONObject?) { estado.value = json }

// pin
private fun definirPinTexto1(estado: MutableState<String>, texto: String) { estado.value = texto }

/**
 * Sets or clears the PIN dialog's error; null removes the message.
 */
internal fun definirErroPin(estado: MutableState<String?>, texto: String?) { estado.value = texto }

// criar conta
private fun definirLoja(estado: MutableState<String>, texto: String) { estado.value = texto }

/**
 * Setters for the signup form's text holders; each replaces the whole value.
 */
private fun definirDocumento(estado: MutableState<String>, texto: String) { estado.value = texto }

private fun definirEmail(estado: MutableState<String>, texto: String) { estado.value = texto }

private fun definirTelefone(estado: MutableState<String>, texto: String) { estado.value = texto }

private fun definirNome(estado: MutableState<String>, texto: String) { estado.value = texto }

private fun definirLogin(estado: MutableState<String>, texto: String) { estado.value = texto }

private fun definirSenha(estado: MutableState<String>, texto: String) { estado.value = texto }

/**
 * criar and telaConectar use this for the error holder; null clears the message.
 */
private fun definirErro(estado: MutableState<String?>, texto: String?) { estado.value = texto }

/**
 * A non-null value here opens TelaCriarConta's key dialog, and null closes it.
 */
private fun definirChave(estado: MutableState<String?>, texto: String?) { estado.value = texto }
