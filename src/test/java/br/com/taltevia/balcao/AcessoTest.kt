/*
 * Drives MainActivity the way a user would, through the helpers of TesteDoApp, waiting for texts
 * on screen and tapping them. Most tests join a fresh store with entrarNaLoja and keep the store
 * key it returns. Changes on the cloud side, such as a wipe or an expired trial, are made with
 * pedir calls. The test then taps the Sincronizado às row and waits for the app's message. The
 * lock tests rely on travar, so inside a test the PIN must be set before travar runs.
 */
package br.com.taltevia.balcao

import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextClearance
import android.provider.Settings
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import java.time.Duration
import org.json.JSONObject
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSystemClock

/**
 * Access and home through MainActivity: connecting, the store's account and trial, sign-in by password, PIN and
 * fingerprint, the lock, the tour, Início, the cloud strip and wipe, and the subscription.
 */
class AcessoTest : TesteDoApp() {

    /** Taps a row that may sit below the fold of a scrolling screen (Mais, account form), by its click action. */
    private fun rola(texto: String) {
        // Waits first, so the node exists before the single-node lookup. The click goes through
        // the semantics action rather than an injected touch at the node's bounds, so a row
        // scrolled out of view still gets it.
        espera(texto)
        regra.onNode(hasText(texto, substring = true) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
    }

    /**
     * Signs in as maria/segredo1, the user novaLoja creates. The greeting proves the login went
     * through.
     */
    private fun entrarComSenha() {
        espera("Entre com o seu usuário do Gestão.")
        digita("Usuário ou e-mail", "maria")
        digita("Senha", "segredo1")
        toca("Entrar")
        espera("Olá, Maria")
    }

    private fun digitalConfere() {
        // The biometric prompt appears later, after the app's own work. The clock moves one frame
        // at a time until Robolectric reports a current prompt, and only then can the prompt be
        // answered successfully.
        regra.waitUntil(20_000) { regra.mainClock.advanceTimeByFrame(); regra.waitForIdle(); ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    }

    @Test fun criaContaComTesteGratis() {
        // The store is created from the phone rather than through novaLoja. The terms checkbox and
        // the submit button sit below the fold, hence rola.
        toca("Conectar digitando o endereço (suporte)")
        troca("Servidor", url)
        toca("Criar conta deste celular")
        digita("Nome do negócio (o que aparece nos recibos)", "Mercearia")
        digita("CPF ou CNPJ", "52998224725")
        digita("E-mail para contato", "m@m.com")
        digita("Seu nome", "Maria Silva")
        digita("Nome de usuário para entrar", "maria")
        digita("Senha (mínimo 6)", "segredo1")
        rola("Li e aceito os Termos de Uso e a Política de Privacidade")
        rola("Começar 15 dias grátis")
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

    /** Connecting by the desktop's QR invite: the text the camera reads from the desktop's QR goes to the brain as the connect screen hands it on. */
    @Test fun conectaPeloConviteDoQr() {
        // An invite only exists for a store that was already made, so novaLoja runs first. The
        // cloud returns the invite text that the QR would carry.
        val convite = pedir("/teste/convite", JSONObject().put("chave", novaLoja())).getString("convite")
        espera("Ler o QR do Gestão")
        // A text that is not an invite is refused with a message rather than an exception.
        assertEquals("Este QR não é um convite do Gestão.", runBlocking { ponte("conectar_pelo_convite", arrayOf("https://a.b")) }.getString("erro"))
        // The real invite reports that the store already has users, so a sign-in follows rather
        // than account creation.
        assertTrue(runBlocking { ponte("conectar_pelo_convite", arrayOf(convite)) }.getBoolean("tem_usuarios"))
        // After recreate the activity shows the sign-in screen, so the join made outside the UI
        // took effect.
        regra.activityRule.scenario.recreate()
        entrarComSenha()
    }

    @Test fun digitalLigaEntraEDesliga() {
        entrarNaLoja()
        // Robolectric's biometric manager is made to report a usable strong biometric before the
        // Mais tab opens.
        Shadow.extract<ShadowBiometricManager>(regra.activity.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        aba("Mais")
        rola("Entrar sem digitar nada")
        digitalConfere()
        toca("Entendi")
        // After signing out, the fingerprint prompt comes up again, and a successful read reaches
        // Início without any typing.
        rola("Sair")
        digitalConfere()
        espera("Olá, Maria")
        aba("Mais")
        // Tapping the row that is on turns fingerprint off, and the offer row comes back.
        rola("Ligada: toque para desligar")
        espera("Entrar sem digitar nada")
    }

    /** Leaves the app for six minutes and comes back. */
    private fun travar() {
        // In the background the clock moves six minutes, more than the five that
        // travaDepoisDeCincoMinutos expects to lock the app.
        regra.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
        regra.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
    }

    @Test fun travaDepoisDeCincoMinutos() {
        entrarNaLoja()
        travar()
        entrarComSenha()
        // The sign-in text is gone, so a password sign-in after the lock brings back the session.
        some("Entre com o seu usuário do Gestão.")
    }

    @Config(qualifiers = "w320dp-h780dp-xhdpi")
    @Test fun pinAbreETiraPeloMais() {
        entrarNaLoja()
        aba("Mais")
        rola("PIN de abertura")
        espera("Usar PIN")
        digita("PIN", "1234")
        toca("Ativar PIN")
        some("Usar PIN")
        travar()
        espera("Digite o PIN do aparelho.")
        digita("PIN", "1234")
        toca("Destravar")
        some("Digite o PIN do aparelho.")
        rola("PIN de abertura")
        toca("Tirar o PIN")
        some("Usar PIN")
    }

    @Config(qualifiers = "w320dp-h780dp-xhdpi")
    @Test fun pinCurtoPinErradoESenhaErradaNaoEntram() {
        entrarNaLoja()
        aba("Mais")
        rola("PIN de abertura")
        // Two digits are below the 4-to-6 range. The field is cleared afterwards because
        // performTextInput appends to the two digits already typed.
        digita("PIN", "12")
        toca("Ativar PIN")
        espera("O PIN precisa ter de 4 a 6 números.")
        regra.onNode(hasSetTextAction() and hasText("PIN")).performTextClearance()
        digita("PIN", "1234")
        toca("Ativar PIN")
        some("Usar PIN")
        travar()
        // A wrong PIN shows an error and leaves the lock in place. The password route then also
        // refuses a wrong password.
        digita("PIN", "9999")
        toca("Destravar")
        espera("PIN incorreto.")
        toca("Entrar com usuário e senha")
        digita("Usuário ou e-mail", "maria")
        digita("Senha", "errada1")
        toca("Entrar")
        espera("Usuário ou senha não conferem.")
    }

    @Test fun recursoDeOutroPlanoFicaTrancado() {
        entrarNaLoja()
        aba("Mais")
        espera("Master")
        rola("Pedidos do site")
        espera("Recurso de outro plano")
        espera("faz parte do plano Master")
    }

    @Test fun apagadoPelaLojaVoltaAConectar() {
        // ANDROID_ID is set before recreate, so the app runs as celular-1, the device the wipe
        // request names.
        Settings.Secure.putString(regra.activity.contentResolver, Settings.Secure.ANDROID_ID, "celular-1")
        regra.activityRule.scenario.recreate()
        val chave = entrarNaLoja()
        pedir("/teste/apagar", JSONObject().put("chave", chave).put("aparelho", "celular-1"))
        // The wipe message is awaited after tapping the sync row. Entendi then brings back the
        // connect screen.
        rola("Sincronizado às")
        espera("O dono da loja apagou os dados deste celular.")
        toca("Entendi")
        espera("Conectar digitando o endereço (suporte)")
    }

    @Test fun roteiroPeloMais() {
        entrarNaLoja()
        aba("Mais")
        rola("Conhecer o app")
        espera("1 de 8")
        // "1 de 8" means eight steps. Seven taps on Próximo reach the last one, whose button reads
        // Concluir.
        repeat(7) { toca("Próximo") }
        toca("Concluir")
        some("Pronto!")
    }

    @Test fun pedeOPlanoPorBoleto() {
        entrarNaLoja()
        aba("Mais")
        rola("Minha assinatura")
        toca("Boleto")
        // Boleto is picked before the plan button. The confirmation names the plan and a boleto
        // amount.
        rola("Assinar o Intermediário")
        espera("Pedido do plano Intermediário feito. O boleto de R$")
    }

    @Test fun testeVencidoPausaOApp() {
        val chave = entrarNaLoja()
        aba("Mais")
        rola("Minha assinatura")
        espera("Assinar o Intermediário")
        // The trial is expired on the cloud only once the subscription screen has loaded. Back
        // leaves that screen, and the sync row then brings the paused state.
        pedir("/teste/expirar", JSONObject().put("chave", chave))
        voltar()
        rola("Sincronizado às")
        espera("O teste grátis terminou")
        espera("Escolher outro plano")
    }
}
