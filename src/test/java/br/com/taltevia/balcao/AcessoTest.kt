package br.com.taltevia.balcao

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import android.hardware.biometrics.BiometricManager
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.chaquo.python.Python
import com.chaquo.python.android.AndroidPlatform
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Before
import org.junit.FixMethodOrder
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSystemClock

/** Jobs 1–12 (access and home) through MainActivity, against the cloud stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class AcessoTest {
    @get:Rule val regra = createEmptyComposeRule()
    private lateinit var cenario: ActivityScenario<MainActivity>

    companion object {
        private lateinit var nuvem: Process
        private lateinit var url: String

        @BeforeClass @JvmStatic fun ligarNuvem() {
            nuvem = ProcessBuilder("python3", "stubs/nuvem.py", "--porta", "0").start()
            url = "http://127.0.0.1:" + nuvem.inputStream.bufferedReader().readLine().removePrefix("porta ")
        }

        @AfterClass @JvmStatic fun desligarNuvem() = nuvem.destroy()
    }

    private fun pedir(caminho: String, corpo: JSONObject): JSONObject {
        val c = URL(url + caminho).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.use { it.write(corpo.toString().toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    private fun espera(texto: String) = regra.waitUntil(30_000) {
        regra.onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Under the test rule the brain's replies resume on its own thread (on a phone, on the main one): one that
     *  lands while the first screen is still composing can be missed. The brain waits until that is done. */
    @Before fun abrir() {
        if (!Python.isStarted()) Python.start(AndroidPlatform(ApplicationProvider.getApplicationContext()))
        synchronized(Python.getInstance()) {
            cenario = ActivityScenario.launch(MainActivity::class.java)
            regra.waitForIdle()
        }
    }

    @After fun fechar() = cenario.close()

    private fun toca(texto: String, parte: Boolean = false) {
        espera(texto)
        regra.onNode(hasText(texto, substring = parte)).apply { runCatching { performScrollTo() } }.performClick()
    }

    private fun digita(rotulo: String, texto: String) =
        regra.onNode(hasSetTextAction() and hasText(rotulo)).performTextInput(texto)

    /** A store made in the cloud (as the desktop would), joined by typed address and invite token; signs in. */
    private fun entrarNaLoja(): String {
        val documento = (System.nanoTime() % 100_000_000_000L).toString().padStart(11, '0')
        val chave = pedir("/contas", JSONObject().put("loja", "Loja").put("documento", documento)
            .put("email", "a@b.c").put("login", "dono")).getString("chave")
        pedir("/teste/usuario", JSONObject().put("chave", chave).put("login", "maria").put("nome", "Maria Silva")
            .put("perfil", "DONO").put("senha", "segredo1"))
        toca("Conectar digitando o endereço (suporte)")
        digita("Servidor", url)
        digita("Token (se a loja exigir)", pedir("/teste/convite", JSONObject().put("chave", chave)).getString("token"))
        toca("Conectar")
        entrarComSenha()
        toca("Agora não")
        return chave
    }

    private fun entrarComSenha() {
        espera("Entre com o seu usuário do Gestão.")
        digita("Usuário ou e-mail", "maria")
        digita("Senha", "segredo1")
        toca("Entrar")
        espera("Olá, Maria")
    }

    @Test fun criaContaComTesteGratis() {
        espera("Conecte este celular à loja")
        toca("Conectar digitando o endereço (suporte)")
        digita("Servidor", url)
        toca("Criar conta deste celular")
        digita("Nome do negócio (o que aparece nos recibos)", "Mercearia")
        digita("CPF ou CNPJ", "52998224725")
        digita("E-mail para contato", "m@m.com")
        digita("Seu nome", "Maria Silva")
        digita("Nome de usuário para entrar", "maria")
        digita("Senha (mínimo 6)", "segredo1")
        toca("Li e aceito os Termos de Uso e a Política de Privacidade")
        toca("Começar 15 dias grátis")
        toca("Já guardei, entrar")
        entrarComSenha()
        espera("Teste grátis do plano Intermediário: 15 dia(s)")
        espera("Bem-vindo ao Balcão no celular")
    }

    @Test fun entraPeloEnderecoEVeOInicio() {
        entrarNaLoja()
        espera("Vendas hoje")
        espera("Nenhum caixa aberto na loja.")
        espera("Sincronizado às")
    }

    @Test fun pinCriadoAbreERemovido() {
        entrarNaLoja()
        toca("Mais")
        espera("PIN de abertura")
        regra.mainClock.autoAdvance = false
        toca("PIN de abertura")
        regra.mainClock.advanceTimeBy(1000)
        System.err.println("DEPURA dialog aberto")
        digita("PIN", "1234")
        System.err.println("DEPURA digitou")
        toca("Ativar PIN")
        regra.mainClock.autoAdvance = true
        toca("Sair")
        espera("Digite o PIN do aparelho.")
        digita("PIN", "1234")
        toca("Destravar")
        espera("Olá, Maria")
        toca("Mais")
        toca("PIN de abertura")
        toca("Tirar o PIN")
        toca("Sair")
        espera("Entre com o seu usuário do Gestão.")
    }

    @Test fun digitalLigaEntraEDesliga() {
        entrarNaLoja()
        cenario.onActivity {
            Shadow.extract<ShadowBiometricManager>(it.getSystemService(BiometricManager::class.java)).apply {
                setCanAuthenticate(true)
                setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
            }
        }
        toca("Mais")
        toca("Entrar sem digitar nada")
        digitalConfere()
        toca("Entendi")
        toca("Sair")
        digitalConfere()
        espera("Olá, Maria")
        toca("Mais")
        toca("Ligada: toque para desligar")
        espera("Entrar sem digitar nada")
    }

    private fun digitalConfere() {
        regra.waitUntil(10_000) { ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    }

    @Test fun travaDepoisDeCincoMinutos() {
        entrarNaLoja()
        cenario.moveToState(Lifecycle.State.CREATED)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
        cenario.moveToState(Lifecycle.State.RESUMED)
        entrarComSenha()
        regra.waitUntil(5_000) { regra.onAllNodes(hasText("Entre com o seu usuário do Gestão.")).fetchSemanticsNodes().isEmpty() }
    }

    @Test fun roteiroPeloMais() {
        entrarNaLoja()
        toca("Mais")
        toca("Conhecer o app")
        espera("1 de 8")
        repeat(7) { toca("Próximo") }
        toca("Concluir")
        espera("Olá, Maria")
    }

    @Test fun testeVencidoPausaOApp() {
        val chave = entrarNaLoja()
        toca("Mais")
        toca("Minha assinatura")
        espera("Assinar o Intermediário")
        pedir("/teste/expirar", JSONObject().put("chave", chave))
        cenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        toca("Sincronizado às", parte = true)
        espera("O teste grátis terminou")
        espera("Escolher outro plano")
    }
}
