package br.com.taltevia.balcao

import android.content.Context
import androidx.activity.compose.BackHandler
import androidx.compose.material3.AlertDialog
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
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.delay
import org.json.JSONObject

var contextoDoApp: Context? = null
    private set

@JvmField
val pedidoDeTrava: MutableState<Int> = mutableStateOf(0)

@Composable
fun App(pastaDados: String, aparelhoId: String) {
    var tela by remember { mutableStateOf<Tela>(Tela.Preparando) }
    var versao by remember { mutableStateOf("") }
    var temPin by remember { mutableStateOf(false) }
    var temBiometria by remember { mutableStateOf(false) }
    var falha by remember { mutableStateOf<String?>(null) }
    var tentativa by remember { mutableStateOf(0) }
    var nuvem by remember { mutableStateOf<JSONObject?>(null) }
    var sincronizando by remember { mutableStateOf(false) }
    var mostrarPin by remember { mutableStateOf(false) }
    var recado by remember { mutableStateOf<String?>(null) }
    var recadoTitulo by remember { mutableStateOf<String?>(null) }
    var carregado by remember { mutableStateOf(false) }
    var tourEtapa by remember { mutableStateOf<Int?>(null) }
    var tourBoasVindas by remember { mutableStateOf(false) }
    // Para não perguntar duas vezes na mesma abertura se o cliente quer o roteiro.
    var tourConferido by remember { mutableStateOf(false) }
    val tour = remember { AlvosDoTour() }
    var travado by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val dentro = (tela as? Tela.Dentro)
    var ultimoDentro by remember { mutableStateOf<Tela.Dentro?>(null) }
    val aba = dentro?.aba
    // Keeps the last inner screen after leaving it.
    LaunchedEffect(dentro) { if (dentro != null) ultimoDentro = dentro }
    val assinatura = nuvem?.optJSONObject("assinatura")
    // Fora das telas de entrada a assinatura pode bloquear o app.
    val logado = tela !is Tela.Preparando && tela !is Tela.Conectar && tela !is Tela.Entrar
    // Only an explicit "liberado": false blocks. A missing subscription or a missing flag leaves
    // the app open.
    val bloqueado = logado && assinatura?.optBoolean("liberado", true) == false
    val trava by pedidoDeTrava
    // Each new pedidoDeTrava value locks the app, but only on screens after login; leaving them
    // unlocks it again.
    LaunchedEffect(trava) { if (trava > 0 && logado) travado = true }
    LaunchedEffect(logado) { if (!logado) travado = false }

    val recursos = assinatura?.optJSONObject("recursos")
    // Features in this list that are not enabled in recursos, e.g. all four when recursos is null.
    val naPlano =
        listOf("pedidos_site", "relatorios_completos", "nfce", "lista_compras").filterNot { liberado(recursos, it) }.toSet()
    // Each increment of tentativa reruns the whole startup; the previous error is cleared first.
    LaunchedEffect(tentativa) {
        falha = null
        try {
            val webview = JSONObject()
                .put("modelo", "${android.os.Build.MANUFACTURER} ${android.os.Build.MODEL}".trim())
                .put("android", android.os.Build.VERSION.RELEASE)
            // Versão instalada do app, vazia se não der para ler.
            val vinculo = runCatching {
                // A null context throws here and is caught, leaving the version as "".
                val ctx = contextoDoApp!!
                ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName
            }.getOrNull()
            // put changes webview itself, so app is the same object; "preparar" receives model,
            // Android release and app version as one JSON string.
            val app = webview.put("app", vinculo ?: "")
            // "configurar" runs before "preparar" on every attempt, including retries.
            ponte("configurar", arrayOf("0"))
            val log = ponte("preparar", arrayOf(
                pastaDados,
                aparelhoId,
                app.toString(),
            ))
            versao = log.getString("versao_gestao")
            temPin = log.optBoolean("tem_pin")
            temBiometria = log.optBoolean("tem_biometria")
            // A blank or missing "apagado" shows no message.
            val apagado = log.optString("apagado").takeUnless { it.isBlank() }
            if (apagado != null) {
                recadoTitulo = "Celular bloqueado"
                recado = apagado
            }
            tela = if (log.getBoolean("tem_usuarios")) Tela.Entrar else Tela.Conectar
            // A failure here is ignored and does not show the startup error.
            runCatching { ponte("aquecer", emptyArray()) }
        } catch (ex: Exception) {
            falha = textoDeFalha(ex, "Não deu para abrir os dados do app. Toque em Tentar de novo.")
        }
    }
    // Voltar à entrada permite oferecer o roteiro de novo.
    val abrindo = tela is Tela.Entrar || tela is Tela.Conectar
    LaunchedEffect(abrindo) { if (abrindo) tourConferido = false }
    // O roteiro só é oferecido depois de entrar.
    LaunchedEffect(dentro != null) {
        if (dentro == null || tourConferido) return@LaunchedEffect
        // Marked before asking the bridge, so a failed query or a "no" is not retried in the same
        // session.
        tourConferido = true
        val situacao = runCatching {
            ponte("tour_situacao", emptyArray())
        }.getOrNull() ?: return@LaunchedEffect
        if (!situacao.optBoolean("oferecer")) return@LaunchedEffect
        delay(600)
        // The tour always starts on the Início tab at step 0.
        tela = dentro.copy(aba = Aba.INICIO)
        tourEtapa = 0
        tourBoasVindas = true
    }
    // Relê a nuvem a cada troca de aba.
    LaunchedEffect(aba) { if (dentro != null) lerNuvem { nuvem = it } }
    LaunchedEffect(dentro != null) {
        if (dentro == null) return@LaunchedEffect
        // De dois em dois minutos.
        while (true) {
            // The first sync comes only two minutes after login, not at entry, and only when the
            // cloud is configured.
            delay(120_000)
            if (nuvem?.optBoolean("configurada") == true)
                sincronizar(scope, sincronizando, { recadoTitulo = it }, { recado = it }, { nuvem = it }, { tela = it }) { tentativa++ }
            if (dentro == null) break
        }
    }

    val ctx = LocalContext.current
    // Voltar leva para a aba Início.
    BackHandler(enabled = dentro != null && dentro.aba != Aba.INICIO) {
        if (dentro != null) tela = dentro.copy(aba = Aba.INICIO)
    }
    ComAlvosDoTour(tour) { appConteudo(tela, bloqueado, scope, assinatura, recursos, ctx, naPlano, nuvem, sincronizando, { recadoTitulo = it }, { recado = it }, { tela = it }, { nuvem = it }, { tentativa++ }, carregado, { carregado = true }, ultimoDentro, falha, versao, temPin, temBiometria, mostrarPin, tourBoasVindas, tourEtapa, travado) }
    if (mostrarPin) {
        DialogoPin(onFechar = { mostrarPin = false }, onMudou = { alterado -> temPin = alterado; mostrarPin = false })
    }
    // Closing the dialog in either way clears both the title and the message.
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
                    Text("Bloqueado")
                }
            },
            title = recadoTitulo?.let { titulo -> @Composable { Text(titulo) } },
            text = {
                Text(mensagem)
            },
        )
    }
}
