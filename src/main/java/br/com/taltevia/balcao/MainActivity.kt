/*
 * Runs the store app's Compose UI in one activity and routes it through a shared Tela state.
 * conteudoApp draws the screen that matches the current Tela, and each callback moves on by
 * writing a new Tela into that state; most inner screens carry a volta to return to. CascaDoApp
 * wraps that content with the bottom bar, the guided tour and, while the locked flag is set, a
 * full-screen lock built on the sign-in screen. The activity measures how long it stays stopped
 * and, past five minutes, raises the shared lock request. Sign-in and PIN actions pass
 * MutableState holders to top-level helpers that call ponte in a coroutine and turn the JSON reply
 * into a callback or an error text.
 */
package br.com.taltevia.balcao

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.provider.Settings
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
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
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

// 5 minutos.
private const val TEMPO_PARA_TRAVAR_MS = 300_000L

/**
 * Builds the Compose tree once in onCreate, and uses the onStop/onStart pair to measure time spent
 * in the background for the auto-lock.
 */
class MainActivity : FragmentActivity() {
    // 0 = app não está parado no momento. Guarda o instante (relógio do
    // sistema, segue contando mesmo com a tela apagada — ao contrário do
    // relógio normal do aparelho, que a pessoa pode mudar na mão) em que o app
    // começou a ficar parado, para calcular depois quanto tempo ficou parado.
    private var paradoEm = 0L

    override fun onStop() {
        super.onStop()
        // The stamp is written after super.onStop, and onStart compares the clock against it; if
        // two stops come without a start between them, the later stop overwrites the earlier one.
        paradoEm = SystemClock.elapsedRealtime()
    }

    override fun onStart() {
        super.onStart()
        // Voltou à frente depois de mais de 5 minutos parado: pede para travar
        // o app de novo.
        if (paradoEm > 0 && SystemClock.elapsedRealtime() - paradoEm > TEMPO_PARA_TRAVAR_MS) {
            // Example: stopped at 1,000,000 ms and started at 1,400,000 ms gives a gap of 400,000,
            // which is above 300,000, so the counter goes up by one. A gap of exactly 300,000 does
            // not lock, because the comparison is strict. Incrementing produces a new value on
            // every request, even when the earlier value was never reset.
            pedidoDeTrava.value = pedidoDeTrava.value + 1
        }
        // Cleared on every start, so a later onStart with no onStop before it cannot reuse an old
        // stamp. The paradoEm > 0 check likewise skips the very first start, when no stop has
        // happened yet.
        paradoEm = 0L
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The application context outlives this activity, so keeping it in the shared
        // contextoDoApp holder does not keep the activity alive after it is destroyed.
        contextoDoApp = applicationContext
        val pastaApp = filesDir.absolutePath
        // ANDROID_ID can come back null; the fixed fallback keeps idAparelho non-null for App.
        val idAparelho = Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "sem-id"
        setContent {
            TemaBalcao {
                App(pastaApp, idAparelho)
            }
        }
    }
}

/**
 * Toggles biometric sign-in through ponte in a coroutine and reports the outcome in recadoState. A
 * non-empty erro field wins. Otherwise the text follows the reply's biometria flag, and optBoolean
 * yields false when that flag is missing. If ponte throws, runCatching gives null and saida is
 * null. The else branch then runs with resultado null, so the deactivated text is shown.
 */
private fun appAlternarBiometria(scope: CoroutineScope, recadoState: MutableState<String?>, stateState: MutableState<JSONObject>, perfisState: MutableState<JSONObject>) {
    scope.launch {
        val resultado = runCatching { ponte("alternarBiometria", arrayOf()) }.getOrNull()
        val saida = resultado?.optString("erro")
        if (!saida.isNullOrEmpty())
            definirAppTexto1(recadoState, saida)
        else {
            definirAppTexto2(recadoState, null)
            definirAppTexto1(recadoState,
                    if (resultado?.optBoolean("biometria") == true)
                        "Login com biometria ativado."
                        else
                        "Login com biometria desativado."
            )
        }
    }
}

// Reports a failed attempt to toggle biometrics: clears the other message and shows the error.
private fun appAlternarBiometriaErro(avisoState: MutableState<String?>, recadoState: MutableState<String?>, erro: String?) {
    // A null erro leaves both messages untouched. Otherwise avisoState is cleared before
    // recadoState gets the error, so the two never show together.
    if (erro != null) {
        definirAppTexto2(avisoState, null)
        definirAppTexto1(recadoState, erro)
    }
}

/**
 * Signs out through ponte and goes to Tela.Entrar unless the reply says ok is false. optBoolean
 * defaults to true, so a reply without ok counts as success, and a thrown call (null resultado)
 * also navigates. Example: the reply {"ok":false,"erro":"x"} keeps the current screen and puts x
 * in recadoState.
 */
private fun sair(scope: CoroutineScope, recadoState: MutableState<String?>, telaState: MutableState<Tela>) {
    scope.launch {
        val resultado = runCatching { ponte("sair", arrayOf()) }.getOrNull()
        // The null check comes first, so a failed call never reaches optBoolean.
        if (resultado != null && !resultado.optBoolean("ok", true)) {
            definirAppTexto1(recadoState, resultado.optString("erro"))
        } else {
            definirTela(telaState, Tela.Entrar)
        }
    }
}

/**
 * Root frame for every screen: a Scaffold whose bottom bar and body come from the current state,
 * followed in the same Box by the tour and the lock. In a Box, later children draw on top, so the
 * lock, composed last, covers both the Scaffold and the tour. Most parameters pass straight
 * through to conteudoApp.
 */
@Composable
internal fun CascaDoApp(dentro: Tela.Dentro?, semNavegacao: Boolean, telaState: MutableState<Tela>, scope: CoroutineScope, objeto: JSONObject?, objeto1: JSONObject?, context: Context, set: Set<String>, nuvemState: MutableState<JSONObject?>, sincronizandoState: MutableState<Boolean>, recadoTituloState: MutableState<String?>, recadoState: MutableState<String?>, tentativaState: MutableState<Int>, carregadoState: MutableState<Boolean>, ultimoDentroState: MutableState<Tela.Dentro?>, falhaState: MutableState<String?>, versaoState: MutableState<String>, temPinState: MutableState<Boolean>, temBiometriaState: MutableState<Boolean>, mostrarPinState: MutableState<Boolean>, tourBoasVindasState: MutableState<Boolean>, passoTourState: MutableState<Int?>, travadoState: MutableState<Boolean>) {
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
                bottomBar = {
                    // The bottom bar only shows inside the app while navigation is visible.
                    if (dentro != null && !semNavegacao) {
                        // Choosing a tab copies the current Dentro with only aba changed, so nome
                        // and perfil carry over. The scan button opens Bipar with this Dentro as
                        // volta, so leaving the scanner returns to the same tab.
                        BarraInferior(
                                atual = dentro.aba,
                                aoEscolher = { aba ->
                                    val novaTela: Tela.Dentro = dentro.copy(aba = aba)
                                    definirTela(telaState, novaTela)
                                },
                                aoBipar = {
                                    val novaTela = Tela.Bipar(volta = dentro)
                                    definirTela(telaState, novaTela)
                                }
                        )
                    }
                },
                containerColor = papel,
                content = { padding ->
                    conteudoApp(dentro, semNavegacao, scope, objeto, objeto1, context, set, nuvemState, sincronizandoState, recadoTituloState, recadoState, telaState, tentativaState, carregadoState, ultimoDentroState, falhaState, versaoState, temPinState, temBiometriaState, mostrarPinState, tourBoasVindasState, passoTourState, padding)
                }
        )
        // The tour shows only when a step is set, the user is inside, navigation is visible and
        // the app is not locked. If any of these fails, the tour is hidden without clearing the
        // step, so it comes back when all four hold again.
        val passoTour = readEtapaTour(passoTourState)
        if (passoTour != null) {
            if (dentro != null) {
                if (!semNavegacao) {
                    if (!readFlagD(travadoState)) {
                        val tourLigado = readFlagE(tourBoasVindasState)
                        // Step changes and the end of the tour both go back through
                        // passoTourState; terminarTour also receives the coroutine scope and the
                        // string its callback gets.
                        val aoMudarPasso = { it: Int -> definirAppNumero(passoTourState, it) }
                        val aoTerminar = { it: String -> terminarTour(scope, passoTourState, it) }
                        TourDoApp(passoTour, tourLigado, aoMudarPasso, aoTerminar)
                    }
                }
            }
        }
        // Locked screen drawn over everything else.
        if (readFlagD(travadoState)) {
            // The lock reuses the stored version and the PIN and biometric availability. A
            // successful sign-in hands its nome and perfil to destravar.
            val versao = readTextoB(versaoState)
            val temPin = readFlagF(temPinState)
            val temBiometria = readFlagG(temBiometriaState)
            val aoEntrar = { nome: String, perfil: String -> destravar(dentro, travadoState, ultimoDentroState, telaState, nome, perfil) }
            TelaTravada(versao, temPin, temBiometria, aoEntrar)
        }
    }
}

// Destrava: quem entrou segue na tela de antes; se entrou outra pessoa, começa no Início dela.
private fun destravar(dentro: Tela.Dentro?, travado: MutableState<Boolean>, ultimoDentro: MutableState<Tela.Dentro?>, tela: MutableState<Tela>, nome: String, perfil: String) {
    // The flag is cleared before the screen is chosen. dentro is null when the current Tela is not
    // a Dentro, for example a Ficha, and then ultimoDentro is used. Example: locked on a screen of
    // nome "a", perfil "caixa", and the same pair signs in: tela is untouched, so a Ficha or Caixa
    // in progress stays open. A different pair gets a fresh Tela.Dentro.
    writeFlagD(travado, false)
    val antes = dentro ?: readTelaDentro(ultimoDentro)
    if (antes == null || antes.nome != nome || antes.perfil != perfil) definirTela(tela, Tela.Dentro(nome, perfil))
}

// Conteúdo do Scaffold do App: a faixa de conexão, os avisos de assinatura e a tela do estado atual.
@Composable
private fun conteudoApp(
    dentro: Tela.Dentro?,
    assinaturaParada: Boolean,
    scope: CoroutineScope,
    dadosAssinatura: JSONObject?,
    dados: JSONObject?,
    context: Context,
    itensMais: Set<String>,
    configuracaoEstado: MutableState<JSONObject?>,
    sincronizandoEstado: MutableState<Boolean>,
    mensagemEstado: MutableState<String?>,
    erroEstado: MutableState<String?>,
    telaEstado: MutableState<Tela>,
    tentativasEstado: MutableState<Int>,
    conectandoEstado: MutableState<Boolean>,
    voltaEstado: MutableState<Tela.Dentro?>,
    mensagemPreparandoEstado: MutableState<String?>,
    versaoEstado: MutableState<String>,
    temPinEstado: MutableState<Boolean>,
    biometriaEstado: MutableState<Boolean>,
    mostrarPinEstado: MutableState<Boolean>,
    tourBoasVindasEstado: MutableState<Boolean>,
    tourEtapaEstado: MutableState<Int?>,
    recuo: PaddingValues
) {
    // The Scaffold padding comes first so content clears the bottom bar; inside screens get 12 dp
    // of vertical padding, the others 24 dp.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(recuo)
            .padding(horizontal = 20.dp, vertical = if (dentro != null) 12.dp else 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The connection strip appears only when dentro is set or the subscription is stopped. Its
        // sync lambda is remembered per scope, so FaixaConexao receives the same instance across
        // recompositions.
        if (dentro != null || assinaturaParada) FaixaConexao(
            readNuvem(configuracaoEstado),
            readSincronizando(sincronizandoEstado),
            remember(scope) { { sincronizar(scope, sincronizandoEstado, mensagemEstado, erroEstado, configuracaoEstado, telaEstado, tentativasEstado) } }
        )
        // Precedence: an open Tela.Assinatura is drawn first, then the stopped-subscription
        // screen, and only then the screen for tela. While assinaturaParada is true, Assinatura is
        // the only screen that can replace the stopped one. That branch dereferences
        // dadosAssinatura with !!, so it requires non-null data.
        val tela = readTela(telaEstado)
        val assinatura = tela as? Tela.Assinatura
        // Leaving Assinatura goes back to its volta, or to Entrar when volta is null.
        if (assinatura != null) TelaAssinatura(
            remember(assinatura) { { definirTela(telaEstado, assinatura.volta ?: Tela.Entrar) } },
            remember(scope) { { sincronizar(scope, sincronizandoEstado, mensagemEstado, erroEstado, configuracaoEstado, telaEstado, tentativasEstado) } }
        ) else if (assinaturaParada) TelaAssinaturaParada(
            dadosAssinatura!!, readSincronizando(sincronizandoEstado),
            remember(scope) { { sincronizar(scope, sincronizandoEstado, mensagemEstado, erroEstado, configuracaoEstado, telaEstado, tentativasEstado) } },
            remember(scope) { { sair(scope, erroEstado, telaEstado) } },
            remember { { writeFlagA(conectandoEstado, true); definirTela(telaEstado, Tela.Conectar) } },
            remember { { definirTela(telaEstado, Tela.Assinatura(readTelaDentro(voltaEstado))) } }
        ) else when (tela) {
            // Retry adds one to the attempt count, so 2 becomes 3. Preparando only offers retry
            // when its failure text is non-null.
            Tela.Preparando -> Preparando(readTextoC(mensagemPreparandoEstado), remember { { writeTentativa(tentativasEstado, readTentativa(tentativasEstado) + 1) } })
            // The second argument fills TelaConectar's temUsuarios from conectandoEstado, which
            // the stopped-subscription Conectar action sets to true before switching here.
            // Finishing goes to Entrar.
            Tela.Conectar -> TelaConectar(readTextoA(versaoEstado), readFlagA(conectandoEstado), remember { { definirTela(telaEstado, Tela.Entrar) } })
            // A successful sign-in replaces the screen with a fresh Dentro built from the returned
            // nome and perfil.
            Tela.Entrar -> TelaEntrar(readTextoA(versaoEstado), readFlagB(temPinEstado), readFlagC(biometriaEstado), remember { { nome: String, perfil: String -> definirTela(telaEstado, Tela.Dentro(nome, perfil)) } })
            is Tela.Dentro -> when (tela.aba) {
                // The trial text is passed only when em_teste is true; optBoolean on a null
                // dadosAssinatura is skipped by the safe call, and the comparison then yields
                // false. Actions are remembered per tela, so each lambda captures the current
                // Dentro.
                Aba.INICIO -> TelaInicio(tela.nome, if (dadosAssinatura?.optBoolean("em_teste") == true) dadosAssinatura.optString("mensagem") else null, remember(tela) { { definirTela(telaEstado, tela.copy(aba = Aba.VENDER)) } }, remember(tela) { { definirTela(telaEstado, Tela.Caixa(tela)) } }, remember(tela) { { definirTela(telaEstado, tela.copy(aba = Aba.ESTOQUE)) } })
                // Every screen opened from Estoque gets this tela as volta. The shopping-list
                // action is also keyed on dados, so a refreshed dados reaches abrirSe. The plain
                // Cadastro action opens with an empty barcode; the last one passes a scanned code.
                Aba.ESTOQUE -> TelaEstoque(remember(tela) { { id: String -> definirTela(telaEstado, Tela.Ficha(id, tela)) } }, remember(tela) { { definirTela(telaEstado, Tela.Bipar(tela)) } }, remember(tela) { { definirTela(telaEstado, Tela.Contagem(tela)) } }, remember(tela) { { definirTela(telaEstado, Tela.Entrada(tela)) } }, remember(dados, tela) { { abrirSe(dados, mensagemEstado, erroEstado, "lista_compras") { definirTela(telaEstado, Tela.ListaCompras(tela)) } } }, remember(tela) { { definirTela(telaEstado, Tela.Cadastro("", tela)) } }, remember(tela) { { definirTela(telaEstado, tela.copy(aba = Aba.INICIO)) } }, true, remember(tela) { { codigo: String -> definirTela(telaEstado, Tela.Cadastro(codigo, tela)) } })
                // Vender can return to Início or open the cash register, with this tela as volta.
                Aba.VENDER -> TelaVender(remember(tela) { { definirTela(telaEstado, tela.copy(aba = Aba.INICIO)) } }, true, remember(tela) { { definirTela(telaEstado, Tela.Caixa(tela)) } })
                // Each item of the Mais menu is gated the same way: pedidos_site,
                // relatorios_completos and nfce go through abrirSe. The second-to-last action
                // returns to INICIO and also clears tourBoasVindas and resets tourEtapa to 0.
                Aba.MAIS -> TelaMais(tela.nome, tela.perfil, remember(tela) { { definirTela(telaEstado, Tela.Caixa(tela)) } }, remember(tela) { { definirTela(telaEstado, Tela.Fiado(tela)) } }, remember(tela) { { definirTela(telaEstado, Tela.Vendas(tela)) } }, remember(tela) { { definirTela(telaEstado, Tela.Assinatura(tela)) } }, remember(dados, tela) { { abrirSe(dados, mensagemEstado, erroEstado, "pedidos_site") { definirTela(telaEstado, Tela.Pedidos(tela)) } } }, remember(dados, tela) { { abrirSe(dados, mensagemEstado, erroEstado, "relatorios_completos") { definirTela(telaEstado, Tela.Relatorios(tela)) } } }, remember(tela) { { definirTela(telaEstado, Tela.Equipe(tela)) } }, remember(dados, tela) { { abrirSe(dados, mensagemEstado, erroEstado, "nfce") { definirTela(telaEstado, Tela.Fiscal(tela)) } } }, remember(tela) { { definirTela(telaEstado, Tela.Impressora(tela)) } }, remember { { writeFlagC(mostrarPinEstado, true) } }, readFlagC(biometriaEstado), remember(scope, context) { { ativar: Boolean -> alternarBiometria(scope, context, biometriaEstado, mensagemEstado, erroEstado, ativar) } }, remember(tela) { { definirTela(telaEstado, tela.copy(aba = Aba.INICIO)); writeFlagD(tourBoasVindasEstado, false); definirAppNumero(tourEtapaEstado, 0) } }, remember(scope) { { sair(scope, erroEstado, telaEstado) } }, itensMais)
            }
            is Tela.Relatorios -> TelaRelatorios(remember(tela) { { definirTela(telaEstado, tela.volta) } })
            is Tela.Equipe -> TelaEquipe(remember(tela) { { definirTela(telaEstado, tela.volta) } })
            is Tela.Caixa -> TelaCaixa(remember(tela) { { definirTela(telaEstado, tela.volta) } })
            is Tela.Fiado -> TelaFiado(remember(tela) { { definirTela(telaEstado, tela.volta) } })
            is Tela.Pedidos -> TelaPedidos(remember(tela) { { definirTela(telaEstado, tela.volta) } })
            is Tela.Impressora -> TelaImpressora(remember(tela) { { definirTela(telaEstado, tela.volta) } })
            is Tela.Fiscal -> TelaFiscal(remember(tela) { { definirTela(telaEstado, tela.volta) } })
            is Tela.Vendas -> TelaVendas(remember(tela) { { definirTela(telaEstado, tela.volta) } })
            is Tela.Assinatura -> Unit

            is Tela.Contagem -> TelaContagem(remember(tela) { { definirTela(telaEstado, tela.volta) } })
            is Tela.Entrada -> TelaEntrada(remember(tela) { { definirTela(telaEstado, tela.volta) } })
            is Tela.ListaCompras -> TelaListaCompras(remember(tela) { { definirTela(telaEstado, tela.volta) } })
            is Tela.Cadastro -> TelaCadastro(tela.codigoBarras, remember(tela) { { id: String -> definirTela(telaEstado, Tela.Ficha(id, tela.volta)) } }, remember(tela) { { definirTela(telaEstado, tela.volta) } })
            is Tela.Ficha -> TelaFicha(tela.produtoId, remember(tela) { { definirTela(telaEstado, tela.volta) } })
            is Tela.Bipar -> TelaBipar(remember(tela) { { id: String -> definirTela(telaEstado, Tela.Ficha(id, tela.volta)) } }, remember(tela) { { codigo: String -> definirTela(telaEstado, Tela.Cadastro(codigo, tela.volta)) } }, remember(tela) { { definirTela(telaEstado, tela.volta) } })
        }
    }
}

/**
 * Tela de trava em tela cheia: mostra a entrada (PIN/biometria) por cima de tudo
 * e só sai quando [aoDestravar] é chamado.
 */
@Composable
private fun TelaTravada(versaoGestao: String, temPin: Boolean, temBiometria: Boolean, aoDestravar: (String, String) -> Unit) {
    // A trava sobrevive ao botão Voltar.
    BackHandler(enabled = true) { }
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(papel)
            // Consome os toques pra não chegarem ao que está atrás da trava.
            .pointerInput(Unit, TelaTravadaManipulador),
    ) {
        // Scrolling keeps the sign-in fields reachable on short screens.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 24.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // The sign-in screen is reused unchanged, and its aoEntrar is the unlock callback, so
            // the lock lifts only after a sign-in succeeds.
            TelaEntrar(versaoGestao, temPin, temBiometria, aoDestravar)
        }
    }
}

/**
 * Startup screen. With falha null it shows the brand, mascot and a spinner; with a failure text it
 * shows only that text in the error color and a retry button.
 */
@Composable
private fun Preparando(falha: String?, aoTentarDeNovo: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(top = 160.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (falha == null) {
            Marca()
            Image(
                painter = painterResource(R.drawable.mascote_acenando),
                contentDescription = null,
                modifier = Modifier.height(150.dp),
                contentScale = ContentScale.Fit,
            )
            CircularProgressIndicator(modifier = Modifier.size(28.dp), strokeWidth = 3.dp)
            Text(
                text = "Abrindo a loja…",
                color = TextoSuave,
                style = MaterialTheme.typography.bodyMedium,
            )
        } else {
            Text(
                text = falha,
                color = MaterialTheme.colorScheme.error,
            )
            Button(
                onClick = aoTentarDeNovo,
                modifier = Modifier.fillMaxWidth().height(56.dp),
            ) { Text("Tentar de novo") }
        }
    }
}

/**
 * Links this phone to a store, either by scanning a QR or by typing server, register code and
 * token. It can be replaced by the account-creation screen, and it opens the scanner through
 * mostrarScanner. Every attempt goes through conectar, which hands the state holders to
 * telaConectar. The holders let that call report progress, errors and completion back to this
 * screen.
 */
@Composable
private fun TelaConectar(versaoGestao: String, temUsuarios: Boolean = false, aoPronto: () -> Unit) {
    // Each field keeps its MutableState holder as well as the delegate, because telaConectar
    // receives the holders and reads and writes them outside composition.
    val servidorState = remember { mutableStateOf("https://nuvem.loja.example") }
    var servidor by servidorState
    val codigoState = remember { mutableStateOf("") }
    var codigo by codigoState
    val tokenState = remember { mutableStateOf("") }
    var token by tokenState
    var mostrarManual by remember { mutableStateOf(false) }
    var mostrarScanner by remember { mutableStateOf(false) }
    val erroState = remember { mutableStateOf<String?>(null) }
    var erro by erroState
    val conectandoState = remember { mutableStateOf(false) }
    val conectando by conectandoState
    // Coroutine scope tied to this screen; attempts launched in it are cancelled if the screen
    // leaves composition.
    val escopo = rememberCoroutineScope()

    // Conecta à loja com os dados atuais (digitados ou lidos do QR). conectando goes true before
    // the launch, and every action button is disabled while it is true, so a second attempt
    // cannot start until this one finishes.
    fun conectar(origem: String = "manual", payloadQr: String? = null) {
        // A manual attempt sends origem "manual" with an empty payload. A QR read sends "qr" with
        // the scanned text; a null payload becomes an empty string.
        telaConectar(escopo, conectandoState, erroState, aoPronto, servidorState, tokenState, codigoState, origem, payloadQr ?: "")
    }

    // Tela de cadastro do operador do celular.
    var mostrarCriarConta by remember { mutableStateOf(false) }
    if (mostrarCriarConta) {
        // O endereço do servidor só é repassado quando a conexão manual está aberta.
        val servidorCriarConta = if (mostrarManual) servidor else ""
        // While an account is being created, the early return skips the rest of this screen. The
        // typed fields are remembered above the return, so they survive, and aoVoltar only flips
        // the flag back.
        TelaCriarConta(
            temUsuarios = temUsuarios,
            url = servidorCriarConta,
            aoVoltar = { mostrarCriarConta = false },
            aoPronto = aoPronto,
        )
        return
    }

    // The scanner closes itself after a read, and the flag is also cleared here before connecting,
    // so the scanner is not shown again while the attempt runs.
    if (mostrarScanner) {
        LeitorDeCodigo(
            titulo = "Aponte para o QR do Gestão",
            fecharAoLer = true,
            aoLer = { texto ->
                mostrarScanner = false
                conectar(origem = "qr", payloadQr = texto)
            },
            aoFechar = { mostrarScanner = false },
            lerQrCode = true,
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
            style = MaterialTheme.typography.bodyMedium, color = textoSuave,
        )

        Card(modifier = Modifier.fillMaxWidth(), colors = CardDefaults.cardColors(containerColor = Color.White), content = ComposableSingletonsMainActivityKt.passosParaConectar)

        erro?.let { Text(it, color = MaterialTheme.colorScheme.error) }

        // The previous error is cleared before scanning, so only the new attempt's outcome is
        // shown. The label switches to progress text while connecting.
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

        // Hiding the manual section keeps the typed values. mostrarManual also decides whether
        // TelaCriarConta receives the server address.
        TextButton(onClick = { mostrarManual = !mostrarManual }) {
            Text(if (mostrarManual) "Esconder conexão manual" else "Conectar digitando o endereço (suporte)")
        }

        if (mostrarManual) {
            OutlinedTextField(servidor, { servidor = it }, label = { Text("Servidor") },
                modifier = Modifier.fillMaxWidth(), keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Uri),
                singleLine = true)
            OutlinedTextField(codigo, { codigo = it }, label = ComposableSingletonsMainActivityKt.textoNumeroCaixa,
                modifier = Modifier.fillMaxWidth(), singleLine = true)
            OutlinedTextField(token, { token = it }, label = { Text("Token (se a loja exigir)") },
                modifier = Modifier.fillMaxWidth(), singleLine = true)
            // Connecting needs a non-blank server; code and token may stay empty.
            Button(
                onClick = { conectar() },
                modifier = Modifier.fillMaxWidth().height(48.dp),
                enabled = !conectando && servidor.isNotBlank(),
            ) { Text("Conectar") }
        }

        Text(
            "App 1.0.3",
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * Sign-in screen with two modes, PIN and user/password, plus an optional fingerprint button. It
 * opens in PIN mode when the device has a PIN. Each submit goes to a top-level helper that calls
 * ponte and, on success, calls aoEntrar with nome and perfil. TelaTravada reuses this screen as
 * its unlock form.
 */
@Composable
private fun TelaEntrar(
    versaoGestao: String,
    temPin: Boolean,
    temBiometria: Boolean,
    aoEntrar: (String, String) -> Unit
) {
    // Each field keeps its MutableState holder as well as the delegate, because the
    // TelaEntrarEntrar… helpers receive the holders and write them outside composition.
    val usuarioState = remember { mutableStateOf("") }
    var usuario by usuarioState
    val senhaState = remember { mutableStateOf("") }
    var senha by senhaState
    val pinState = remember { mutableStateOf("") }
    var pin by pinState
    // Keyed on temPin, so a change in temPin resets the mode to match it and discards a manual
    // switch.
    var mostraPin by remember(temPin) { mutableStateOf(temPin) }
    val erroState = remember { mutableStateOf<String?>(null) }
    var erro by erroState
    val carregandoState = remember { mutableStateOf(false) }
    val carregando by carregandoState
    val scope = rememberCoroutineScope()
    val context = LocalContext.current
    // The remember has no key, so availability is checked once and kept while temBiometria stays
    // true.
    val podeBiometria = if (temBiometria) remember { Biometria.disponivel(context) } else false
    // Offers the biometric sign-in as soon as the screen opens, when it is available.
    LaunchedEffect(podeBiometria) {
        // The effect is keyed on podeBiometria, so the prompt opens once when it becomes true, not
        // on every recomposition.
        if (podeBiometria) {
            TelaEntrarEntrarComBiometria(context, scope, aoEntrar, erroState)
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
            // The button is enabled only with a non-blank PIN and nothing in progress. The helper
            // re-checks the busy flag as well, since a second tap can arrive before recomposition
            // disables the button.
            Button(
                onClick = { TelaEntrarEntrarComPin(scope, carregandoState, erroState, pinState, aoEntrar) },
                enabled = !carregando && pin.isNotBlank(),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
            ) {
                Text(if (carregando) "Conferindo…" else "Destravar")
            }

            if (podeBiometria) {
                OutlinedButton(
                    onClick = { TelaEntrarEntrarComBiometria(context, scope, aoEntrar, erroState) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                ) {
                    Text("Entrar com digital")
                }
            }
            // Switching mode clears erro, so a failure from one mode is not shown in the other;
            // the typed PIN is kept.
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
            // Both fields must be non-blank. TelaEntrarEntrar trims the login but sends the
            // password as typed.
            Button(
                onClick = { TelaEntrarEntrar(scope, carregandoState, erroState, usuarioState, senhaState, aoEntrar) },
                enabled = !carregando && usuario.isNotBlank() && senha.isNotBlank(),
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
            ) {
                Text(if (carregando) "Conferindo…" else "Entrar")
            }
            if (podeBiometria) {
                OutlinedButton(
                    onClick = { TelaEntrarEntrarComBiometria(context, scope, aoEntrar, erroState) },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(48.dp)
                ) {
                    Text("Entrar com digital")
                }
            }
            // The way back to PIN mode exists only when the device has a PIN.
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
        Spacer(Modifier.weight(1f))
        Text("App 1.0.3", style = MaterialTheme.typography.bodySmall)
    }
}

/**
 * Opens the biometric prompt through Biometria.pedir with a title and subtitle. On success, the
 * sign-in runs in a coroutine through telaEntrarBiometria; on failure, the message, which may be
 * null, goes to erro.
 */
private fun TelaEntrarEntrarComBiometria(context: Context, scope: CoroutineScope, aoEntrar: (String, String) -> Unit, erro: MutableState<String?>) {
    Biometria.pedir(
        context,
        "Entrar no Balcão",
        "Use a digital ou o rosto",
        {
            scope.launch { telaEntrarBiometria(aoEntrar, erro) }
        },
        { mensagem: String? -> definirErroEntrar(erro, mensagem) }
    )
}

/**
 * PIN sign-in. The busy flag is set and the error cleared synchronously, so a second call before
 * the coroutine finishes returns at the guard. Then ponte is called with the trimmed PIN, so "
 * 1234 " is sent as "1234". Any exception becomes text through textoDeFalha, including a
 * JSONException from a reply missing a key that TelaEntrarTratar reads.
 */
private fun TelaEntrarEntrarComPin(scope: CoroutineScope, conferindo: MutableState<Boolean>, erro: MutableState<String?>, pin: MutableState<String>, aoEntrar: (String, String) -> Unit) {
    // Ignora novos pedidos enquanto a conferência anterior não termina.
    if (TelaEntrarConferindo(conferindo)) return
    TelaEntrarDefinirConferindo(conferindo, true)
    definirErroEntrar(erro, null)
    scope.launch {
        try {
            val s = ponte("pin_entrar", arrayOf(TelaEntrarPin(pin).trim()))
            TelaEntrarTratar(aoEntrar, erro, s)
        } catch (e: Exception) {
            definirErroEntrar(erro, textoDeFalha(e))
        } finally {
            // finally clears the busy flag after success, a refused PIN and a thrown error alike,
            // so the button comes back in every case.
            TelaEntrarDefinirConferindo(conferindo, false)
        }
    }
}

/**
 * Password sign-in with the same guard, error reset and finally cleanup as the PIN path. The login
 * is trimmed, so "  loja1 " becomes "loja1"; the password is sent exactly as typed.
 */
private fun TelaEntrarEntrar(scope: CoroutineScope, conferindo: MutableState<Boolean>, erro: MutableState<String?>, login: MutableState<String>, senha: MutableState<String>, aoEntrar: (String, String) -> Unit) {
    // Ignora novos pedidos enquanto a conferência anterior não termina.
    if (TelaEntrarConferindo(conferindo)) return
    TelaEntrarDefinirConferindo(conferindo, true)
    definirErroEntrar(erro, null)
    scope.launch {
        try {
            val s = ponte("entrar", arrayOf(TelaEntrarLogin(login).trim(), TelaEntrarSenha(senha)))
            TelaEntrarTratar(aoEntrar, erro, s)
        } catch (e: Exception) {
            definirErroEntrar(erro, textoDeFalha(e))
        } finally {
            TelaEntrarDefinirConferindo(conferindo, false)
        }
    }
}

/**
 * Turns a ponte reply into an outcome: ok true calls aoEntrar with nome and perfil, ok false shows
 * erro. getBoolean and getString throw JSONException when a key is missing, for example
 * {"ok":true} without nome. The PIN and password helpers catch that and show it as a failure.
 */
internal fun TelaEntrarTratar(aoEntrar: (String, String) -> Unit, erro: MutableState<String?>, resposta: JSONObject) {
    if (resposta.getBoolean("ok")) aoEntrar(resposta.getString("nome"), resposta.getString("perfil")) else definirErroEntrar(erro, resposta.getString("erro"))
}

/**
 * These plain getters and setters read or write a holder's value from code that runs outside
 * composition, such as the coroutines above.
 */
private fun TelaEntrarLogin(state: MutableState<String>): String {
    return state.value
}

private fun TelaEntrarSenha(state: MutableState<String>): String {
    return state.value
}

private fun TelaEntrarPin(state: MutableState<String>): String {
    return state.value
}

private fun TelaEntrarOpcao(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun TelaEntrarDefinirOpcao(state: MutableState<Boolean>, valor: Boolean) {
    state.value = valor
}

private fun TelaEntrarErro(state: MutableState<String>): String {
    return state.value
}

private fun TelaEntrarConferindo(state: MutableState<Boolean>): Boolean {
    return state.value
}

private fun TelaEntrarDefinirConferindo(state: MutableState<Boolean>, valor: Boolean) {
    state.value = valor
}

/**
 * Dialog for setting or removing the device PIN. Ativar PIN runs confirmar, which launches
 * dialogoPinCriar with the holders. Tirar o PIN appears only when temPin is true and launches
 * dialogoPinRemover with the message holder. Both receive aoMudar to report the new PIN state;
 * dismissing and Cancelar both go to aoFechar.
 */
@Composable
internal fun DialogoPin(temPin: Boolean, aoFechar: () -> Unit, aoMudar: (Boolean) -> Unit) {
    // The holders go to dialogoPinCriar / dialogoPinRemover, which write them outside composition.
    val pinState = remember { mutableStateOf("") }
    var pin by pinState
    val mensagemState = remember { mutableStateOf<String?>(null) }
    var mensagem by mensagemState
    val enviandoState = remember { mutableStateOf(false) }
    var enviando by enviandoState
    val scope = rememberCoroutineScope()

    // Ignores repeated taps while a request is still running.
    fun confirmar() {
        if (enviando) return
        enviando = true
        // The old message is cleared before the request, so only this attempt's outcome can
        // appear.
        mensagem = null
        scope.launch {
            // pin is read once, as the request starts, so edits made while it runs don't change
            // what is sent. The holders let the request update the dialog's state.
            dialogoPinCriar(aoMudar, pinState, mensagemState, enviandoState)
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
                mensagem?.let { Text(it, color = MaterialTheme.colorScheme.error) }
            }
        },
        confirmButton = {
            Button(onClick = ::confirmar, enabled = !enviando && pin.isNotBlank()) { Text("Ativar PIN") }
        },
        dismissButton = {
            Row {
                // Tirar o PIN só aparece quando o aparelho tem um.
                if (temPin) TextButton(onClick = { scope.launch { dialogoPinRemover(aoMudar, mensagemState) } }, enabled = !enviando) { Text("Tirar o PIN") }
                TextButton(onClick = aoFechar) { Text("Cancelar") }
            }
        },
    )
}

/**
 * Simpler PIN prompt: it takes the caller's title, shows one field, and ✓ passes the typed text to
 * onConfirmar in a coroutine of this dialog. The text is not checked before it is passed. It
 * differs from the other DialogoPin only by parameter types, which decide the overload.
 */
@Composable
private fun DialogoPin(titulo: String, onConfirmar: (String) -> Unit, onFechar: () -> Unit) {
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
                TextButton(onFechar) { Text("cancelar") }
            }
        }
    )
}

/** Tela cheia usada quando o app está pausado, bloqueado, sem conta da loja, desatualizado ou fora do
 *  plano. O título e a ação mudam pelo modo da assinatura. */
@Composable
private fun TelaAssinaturaParada(assinatura: JSONObject, sincronizando: Boolean, aoSincronizar: () -> Unit, aoSair: () -> Unit, aoConectar: () -> Unit, aoEscolherPlano: () -> Unit) {
    // A missing or unknown modo matches none of the three names, so the title falls through to the
    // em_teste and plano checks and the action falls through to sync.
    val modo = assinatura.optString("modo")
    val semConta = modo == "sem_conta"
    val bloqueado = modo == "bloqueado"
    val atualizar = modo == "atualizar"      // versão do app antiga — precisa atualizar
    val ctx = LocalContext.current
    Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState()), horizontalAlignment = Alignment.CenterHorizontally) {
        // The when takes the first match, so modo "bloqueado" with em_teste true is titled
        // "Celular bloqueado". em_teste is tested before the plan name.
        val titulo = when { semConta -> "Falta a conta da loja"; bloqueado -> "Celular bloqueado"; atualizar -> "Atualize o app"; assinatura.optBoolean("em_teste") -> "O teste grátis terminou"; assinatura.optString("plano") == "Básico" -> "App fora do seu plano"; else -> "App pausado" }
        // Keyed on every value the action reads, so a change in sincronizando or assinatura
        // rebuilds the lambda instead of reusing stale values.
        val aoAcao: () -> Unit = remember(semConta, aoConectar, atualizar, ctx, assinatura, sincronizando, aoSincronizar) {
            {
                // Bloqueado has no action of its own and falls through to sync, which is skipped
                // while a sync is running. runCatching swallows a failed startActivity, such as no
                // app able to open the url.
                if (semConta) aoConectar()
                else if (atualizar) runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(assinatura.optString("url")))) }
                else if (!sincronizando) aoSincronizar()
            }
        }
        // The button label follows the same branch order as the action; in atualizar mode it shows
        // the versao field from the subscription data.
        TelaVazia(Pose.SUPORTE, titulo, assinatura.optString("mensagem"), Modifier, if (semConta) "Conectar ou criar conta" else if (atualizar) "Baixar a versão ${assinatura.optString("versao")}" else if (sincronizando) "Sincronizando…" else "Já resolvi: sincronizar", aoAcao)
        // Escolher plano só aparece quando o app está pausado pelo plano.
        if (!semConta && !bloqueado && !atualizar) {
            // This button is shown for paused-by-plan states and for any unknown modo.
            OutlinedButton(aoEscolherPlano, modifier = Modifier.fillMaxWidth().height(48.dp)) { Text("Escolher outro plano") }
        }
        // Signing out is offered in every mode.
        TextButton(aoSair) { Text("Sair da loja") }
    }
}
