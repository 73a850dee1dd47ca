package br.com.taltevia.balcao

import android.hardware.biometrics.BiometricManager
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.lifecycle.Lifecycle
import java.time.Duration
import org.json.JSONObject
import org.junit.Test
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowSystemClock

/** Jobs 1–12 (access and home) through MainActivity. */
class AcessoTest : TesteDoApp() {

    /** Taps a row that may sit below the fold of a scrolling screen (Mais, account form), by its click action. */
    private fun rola(texto: String) {
        espera(texto)
        regra.onNode(hasText(texto, substring = true) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun entrarComSenha() {
        espera("Entre com o seu usuário do Gestão.")
        digita("Usuário ou e-mail", "maria")
        digita("Senha", "segredo1")
        toca("Entrar")
        espera("Olá, Maria")
    }

    private fun digitalConfere() {
        regra.waitUntil(20_000) { regra.mainClock.advanceTimeByFrame(); regra.waitForIdle(); ShadowBiometricPrompt.getCurrentPrompt() != null }
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
    }

    @Test fun criaContaComTesteGratis() {
        toca("Conectar digitando o endereço (suporte)")
        digita("Servidor", url)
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

    @Test fun digitalLigaEntraEDesliga() {
        entrarNaLoja()
        Shadow.extract<ShadowBiometricManager>(regra.activity.getSystemService(BiometricManager::class.java)).apply {
            setCanAuthenticate(true)
            setAuthenticatorType(BiometricManager.Authenticators.BIOMETRIC_STRONG)
        }
        aba("Mais")
        rola("Entrar sem digitar nada")
        digitalConfere()
        toca("Entendi")
        rola("Sair")
        digitalConfere()
        espera("Olá, Maria")
        aba("Mais")
        rola("Ligada: toque para desligar")
        espera("Entrar sem digitar nada")
    }

    @Test fun travaDepoisDeCincoMinutos() {
        entrarNaLoja()
        regra.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        ShadowSystemClock.advanceBy(Duration.ofMinutes(6))
        regra.activityRule.scenario.moveToState(Lifecycle.State.RESUMED)
        entrarComSenha()
        some("Entre com o seu usuário do Gestão.")
    }

    @Test fun roteiroPeloMais() {
        entrarNaLoja()
        aba("Mais")
        rola("Conhecer o app")
        espera("1 de 8")
        repeat(7) { toca("Próximo") }
        toca("Concluir")
        some("Pronto!")
    }

    @Test fun testeVencidoPausaOApp() {
        val chave = entrarNaLoja()
        aba("Mais")
        rola("Minha assinatura")
        espera("Assinar o Intermediário")
        pedir("/teste/expirar", JSONObject().put("chave", chave))
        voltar()
        rola("Sincronizado às")
        espera("O teste grátis terminou")
        espera("Escolher outro plano")
    }
}
