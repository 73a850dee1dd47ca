/*
 * UI tests for the cash drawer, credit (fiado), reports and team screens, built on TesteDoApp's
 * helpers. Setup mostly bypasses the screens: loja seeds the test server, syncs and opens the
 * caixa through the brain's functions, and venda completes sales the same way. Each test then only
 * taps through the screen it checks and waits for the expected texts. The amounts it expects all
 * derive from the R$ 50,00 opening and sales of 25,90.
 */
package br.com.taltevia.balcao

import androidx.compose.ui.test.hasText
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertTrue
import org.junit.Test

/** The cash drawer, credit (fiado), reports and the team through MainActivity. */
class LojaTest : TesteDoApp() {

    /**
     * runBlocking holds the test thread until ponte answers, so each setup step finishes before
     * the next step or tap.
     */
    private fun chama(funcao: String, vararg argumentos: String) = runBlocking { ponte(funcao, *argumentos) }

    /** A sale made by the brain as the Vender screen would: one Arroz (25,90) paid all with [forma]. */
    private fun venda(forma: String, cliente: String = "") {
        chama("venda_iniciar")
        chama("venda_adicionar", "789100", "1")
        if (cliente.isNotEmpty()) chama("venda_cliente", cliente)
        // Paying exactly the total leaves nothing missing, which venda_concluir needs.
        chama("venda_pagar", forma, "25,90")
        chama("venda_concluir")
    }

    /** The store with Arroz 5kg and the customer João, synced; this phone's caixa open with R$ 50,00. */
    private fun loja(cego: Boolean = false, gelada: Boolean = false) = entrarNaLoja { chave ->
        produto("Arroz 5kg", "789100", "10")
        // Customer c1 exists only on the server until the sincronizar below, so every server
        // change here must come before that call.
        pedir("/teste/mudanca", JSONObject().put("chave", chave).put("tabela", "clientes").put("chave_linha", "c1")
            .put("dados", JSONObject().put("nome", "João Souza")))
        if (cego) pedir("/teste/loja", JSONObject().put("chave", chave).put("caixa_cego", "1"))
        if (gelada) pedir("/teste/loja", JSONObject().put("chave", chave).put("gelada", "1"))
        chama("sincronizar")
        // This opening amount is the base of the drawer figures checked later: after one 25,90
        // cash sale, the drawer is 50,00 + 25,90 = 75,90.
        chama("caixa_abrir", "50,00")
    }

    private fun mais(linha: String) {
        aba("Mais")
        toca(linha)
    }

    @Test fun caixaAbrirSangriaReforcoEFechar() {
        entrarNaLoja()
        mais("Caixa")
        toca("Abrir caixa")
        // The number panel takes cents, so "5000" is R$ 50,00. A 10,00 sangria then leaves 40,00,
        // a 5,00 reforço brings it to 45,00, and counting 45,00 closes with a difference of 0,00.
        teclas("5000")
        toca("Abrir caixa")
        espera("R$ 50,00")
        toca("Sangria")
        teclas("1000")
        toca("Sangria")
        espera("R$ 40,00")
        toca("Reforço")
        teclas("500")
        toca("Reforço")
        espera("R$ 45,00")
        toca("Fechar caixa")
        espera("Esperado na gaveta")
        teclas("4500")
        toca("Fechar caixa")
        espera("Caixa fechado. Diferença R$ 0,00")
        espera("Abra o caixa com o fundo de troco")
    }

    @Test fun sangriaMaiorQueAGavetaAvisa() {
        loja()
        mais("Caixa")
        toca("Sangria")
        // R$ 60,00 is more than the R$ 50,00 in the drawer, so the sangria is refused.
        teclas("6000")
        toca("Sangria")
        espera("A gaveta não tem esse valor.")
    }

    @Test fun fechamentoCegoEscondeOEsperadoEMostraADiferencaNaEquipe() {
        loja(cego = true)
        mais("Caixa")
        espera("Fechamento cego")
        toca("Fechar caixa")
        teclas("4000")
        // While the count is typed, the blind close must not show the expected amount anywhere.
        assertTrue(regra.onAllNodes(hasText("Esperado na gaveta")).fetchSemanticsNodes().isEmpty())
        toca("Fechar caixa")
        // Counted 40,00 against an expected 50,00 gives 40,00 − 50,00 = −10,00.
        espera("Caixa fechado. Diferença R$ -10,00")
        voltar()
        toca("Equipe")
        espera("Esperado R$ 50,00 · contado R$ 40,00")
        espera("R$ -10,00")
    }

    @Test fun fiadoReceberQuitaODevedor() {
        loja()
        venda("fiado", "c1")
        mais("Fiado")
        espera("Total em aberto")
        toca("João Souza")
        espera("Venda 1")
        toca("Receber")
        // The second tap confirms without a typed amount, and the message shows the whole debt was
        // settled.
        toca("Receber")
        espera("Recebido. 1 título quitado.")
        espera("Ninguém devendo")
    }

    @Test fun recebimentoParcialBaixaADivida() {
        loja()
        // Two fiado sales make 2 × 25,90 = 51,80 owed. Receiving 30,00 settles the first title of
        // 25,90 and takes 4,10 off the second, leaving 21,80.
        repeat(2) { venda("fiado", "c1") }
        mais("Fiado")
        espera("R$ 51,80")
        toca("João Souza")
        toca("Receber")
        teclas("3000")
        toca("Receber")
        espera("Recebido. 1 título quitado e 1 título com abatimento.")
        espera("R$ 21,80")
    }

    @Test fun relatorioDoPeriodo() {
        loja(gelada = true)
        venda("dinheiro")
        chama("venda_iniciar")
        chama("venda_gelada", "1")
        chama("venda_adicionar", "789100", "2")
        chama("venda_pagar", "pix", "51,80")
        chama("venda_concluir")
        mais("Relatórios")
        // The total is 25,90 cash + 2 × 25,90 = 51,80 Pix, making 77,70, and the ticket is 77,70 /
        // 2 = 38,85. There are three units in all, and the two added after venda_gelada count as
        // drinks.
        espera("R$ 77,70")
        espera("2 vendas · ticket médio R$ 38,85")
        espera("Dinheiro")
        espera("Pix")
        espera("Arroz 5kg")
        espera("3 itens · 2 bebidas")
        // Both sales are from today, so the 7-day period gives the same count and ticket.
        toca("7 dias")
        espera("2 vendas · ticket médio R$ 38,85")
    }

    @Test fun equipeMostraCaixasVendasEAcoes() {
        loja()
        venda("dinheiro")
        mais("Equipe")
        espera("Caixas abertos agora")
        espera("R$ 75,90")
        espera("1 venda · ticket R$ 25,90 · dono")
        espera("Abriu o caixa: R$ 50,00")
    }
}
