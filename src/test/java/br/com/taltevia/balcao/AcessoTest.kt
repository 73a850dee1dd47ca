package br.com.taltevia.balcao

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import android.hardware.biometrics.BiometricManager
import androidx.lifecycle.Lifecycle
import java.net.HttpURLConnection
import java.net.URL
import java.time.Duration
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSystemClock

/** Jobs 1–12 (access and home) through MainActivity, against the cloud stand-in on 127.0.0.1. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class AcessoTest {
    @get:Rule val regra = createAndroidComposeRule<MainActivity>()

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

    // The first call starts python3: allow for it.
    private fun espera(texto: String) = regra.waitUntil(60_000) {
        regra.onAllNodes(hasText(texto, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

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
        toca("PIN de abertura")
        digita("PIN", "1234")
        toca("Ativar PIN")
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
        Shadow.extract<ShadowBiometricManager>(regra.activity.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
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
        regra.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
        regra.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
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
        regra.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        toca("Sincronizado às", parte = true)
        espera("O teste grátis terminou")
        espera("Escolher outro plano")
    }
}
