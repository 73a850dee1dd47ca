package br.com.taltevia.balcao

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import org.json.JSONObject

// Conteúdo do Scaffold do App: a faixa de conexão, os avisos de assinatura e a tela do estado atual.
@Composable
private fun conteudoApp(
    dentro: Tela.Dentro?,
    assinaturaParada: Boolean,
    scope: CoroutineScope,
    dadosAssinatura: JSONObject?,
    dados: JSONObject,
    context: Context,
    itensMais: Set<String>,
    configuracaoEstado: MutableState<JSONObject?>,
    sincronizandoEstado: MutableState<Boolean>,
    mensagemEstado: MutableState<String>,
    erroEstado: MutableState<String>,
    telaEstado: MutableState<Tela>,
    tentativasEstado: MutableState<Int>,
    conectandoEstado: MutableState<Boolean>,
    voltaEstado: MutableState<Tela?>,
    mensagemPreparandoEstado: MutableState<String>,
    textoConexaoEstado: MutableState<String>,
    carregandoEstado: MutableState<Boolean>,
    biometriaEstado: MutableState<Boolean>,
    menuAbertoEstado: MutableState<Boolean>,
    confirmandoEstado: MutableState<Boolean>,
    paginaEstado: MutableState<Int>,
    recuo: PaddingValues
) {
    // Logged-in screens use 12.dp of vertical padding, and the pre-login screens use 24.dp.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(recuo)
            .padding(horizontal = 20.dp, vertical = if (dentro != null) 12.dp else 24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The connection strip shows only once logged in (dentro) or while the subscription is
        // stopped, never on the Preparando, Conectar or Entrar screens.
        if (dentro != null || assinaturaParada) FaixaConexao(
            configuracao(configuracaoEstado),
            sincronizando(sincronizandoEstado),
            remember(scope) { { sincronizar(scope, sincronizandoEstado, mensagemEstado, erroEstado, configuracaoEstado, telaEstado, tentativasEstado) } }
        )
        // Screens opened from Bipar or Cadastro pass on tela.volta instead of themselves, so
        // backing out of the resulting Ficha returns to the Estoque tab rather than to the
        // scanner.
        val tela = telaAtual(telaEstado)
        val assinatura = tela as? Tela.Assinatura
        // Tela.Assinatura is checked before assinaturaParada, so the plans screen can still open
        // while the subscription is stopped. Its back action goes to volta, or to Tela.Entrar when
        // volta is null. When assinaturaParada is true, dadosAssinatura must be non-null or the !!
        // below throws.
        if (assinatura != null) TelaAssinatura(
            remember(assinatura) { { setTela(telaEstado, assinatura.volta ?: Tela.Entrar) } },
            remember(scope) { { sincronizar(scope, sincronizandoEstado, mensagemEstado, erroEstado, configuracaoEstado, telaEstado, tentativasEstado) } }
        ) else if (assinaturaParada) TelaAssinaturaParada(
            dadosAssinatura!!, sincronizando(sincronizandoEstado),
            remember(scope) { { sincronizar(scope, sincronizandoEstado, mensagemEstado, erroEstado, configuracaoEstado, telaEstado, tentativasEstado) } },
            remember(scope) { { sair(scope, erroEstado, telaEstado) } },
            remember { { setConectando(conectandoEstado, true); setTela(telaEstado, Tela.Conectar) } },
            remember { { setTela(telaEstado, Tela.Assinatura(volta(voltaEstado))) } }
        ) else when (tela) {
            // Each retry only increments tentativas by one, for example from 2 to 3.
            Tela.Preparando -> Preparando(mensagemPreparando(mensagemPreparandoEstado), remember { { setTentativas(tentativasEstado, tentativas(tentativasEstado) + 1) } })
            Tela.Conectar -> TelaConectar(textoConexao(textoConexaoEstado), conectando(conectandoEstado), remember { { setTela(telaEstado, Tela.Entrar) } })
            Tela.Entrar -> TelaEntrar(textoConexao(textoConexaoEstado), estaCarregando(carregandoEstado), biometriaAtiva(biometriaEstado), remember { { nome: String, perfil: String -> setTela(telaEstado, Tela.Dentro(nome, perfil)) } })
            is Tela.Dentro -> when (tela.aba) {
                // The trial message is passed only when em_teste is true; otherwise TelaInicio
                // gets null.
                Aba.INICIO -> TelaInicio(tela.nome, if (dadosAssinatura?.optBoolean("em_teste") == true) dadosAssinatura.optString("mensagem") else null, remember(tela) { { setTela(telaEstado, tela.copy(aba = Aba.VENDER)) } }, remember(tela) { { setTela(telaEstado, Tela.Caixa(tela)) } }, remember(tela) { { setTela(telaEstado, tela.copy(aba = Aba.ESTOQUE)) } })
                // Lambdas that capture tela are keyed on it so they never go back to a stale
                // screen. The keys that use dados also rebuild when feature data changes. abrirSe
                // opens lista_compras only if dados allows that key. Cadastro("") starts a product
                // with no barcode, while the last lambda pre-fills a scanned code.
                Aba.ESTOQUE -> TelaEstoque(remember(tela) { { id: String -> setTela(telaEstado, Tela.Ficha(id, tela)) } }, remember(tela) { { setTela(telaEstado, Tela.Bipar(tela)) } }, remember(tela) { { setTela(telaEstado, Tela.Contagem(tela)) } }, remember(tela) { { setTela(telaEstado, Tela.Entrada(tela)) } }, remember(dados, tela) { { abrirSe(dados, mensagemEstado, erroEstado, "lista_compras") { setTela(telaEstado, Tela.ListaCompras(tela)) } } }, remember(tela) { { setTela(telaEstado, Tela.Cadastro("", tela)) } }, remember(tela) { { setTela(telaEstado, tela.copy(aba = Aba.INICIO)) } }, true, remember(tela) { { codigo: String -> setTela(telaEstado, Tela.Cadastro(codigo, tela)) } })
                Aba.VENDER -> TelaVender(remember(tela) { { setTela(telaEstado, tela.copy(aba = Aba.INICIO)) } }, true, remember(tela) { { setTela(telaEstado, Tela.Caixa(tela)) } })
                // Each item of the Mais menu is gated the same way: pedidos_site,
                // relatorios_completos and nfce go through abrirSe. The second-to-last action
                // returns to INICIO and also clears confirmando and resets pagina to 0.
                Aba.MAIS -> TelaMais(tela.nome, tela.perfil, remember(tela) { { setTela(telaEstado, Tela.Caixa(tela)) } }, remember(tela) { { setTela(telaEstado, Tela.Fiado(tela)) } }, remember(tela) { { setTela(telaEstado, Tela.Vendas(tela)) } }, remember(tela) { { setTela(telaEstado, Tela.Assinatura(tela)) } }, remember(dados, tela) { { abrirSe(dados, mensagemEstado, erroEstado, "pedidos_site") { setTela(telaEstado, Tela.Pedidos(tela)) } } }, remember(dados, tela) { { abrirSe(dados, mensagemEstado, erroEstado, "relatorios_completos") { setTela(telaEstado, Tela.Relatorios(tela)) } } }, remember(tela) { { setTela(telaEstado, Tela.Equipe(tela)) } }, remember(dados, tela) { { abrirSe(dados, mensagemEstado, erroEstado, "nfce") { setTela(telaEstado, Tela.Fiscal(tela)) } } }, remember(tela) { { setTela(telaEstado, Tela.Impressora(tela)) } }, remember { { setMenuAberto(menuAbertoEstado, true) } }, biometriaAtiva(biometriaEstado), remember(scope, context) { { ativar: Boolean -> alternarBiometria(scope, context, biometriaEstado, mensagemEstado, erroEstado, ativar) } }, remember(tela) { { setTela(telaEstado, tela.copy(aba = Aba.INICIO)); setConfirmando(confirmandoEstado, false); setPagina(paginaEstado, 0) } }, remember(scope) { { sair(scope, erroEstado, telaEstado) } }, itensMais)
            }
            is Tela.Relatorios -> TelaRelatorios(remember(tela) { { setTela(telaEstado, tela.volta) } })
            is Tela.Equipe -> TelaEquipe(remember(tela) { { setTela(telaEstado, tela.volta) } })
            is Tela.Caixa -> TelaCaixa(remember(tela) { { setTela(telaEstado, tela.volta) } })
            is Tela.Fiado -> TelaFiado(remember(tela) { { setTela(telaEstado, tela.volta) } })
            is Tela.Pedidos -> TelaPedidos(remember(tela) { { setTela(telaEstado, tela.volta) } })
            is Tela.Impressora -> TelaImpressora(remember(tela) { { setTela(telaEstado, tela.volta) } })
            is Tela.Fiscal -> TelaFiscal(remember(tela) { { setTela(telaEstado, tela.volta) } })
            is Tela.Vendas -> TelaVendas(remember(tela) { { setTela(telaEstado, tela.volta) } })
            is Tela.Assinatura -> Unit

            is Tela.Contagem -> TelaContagem(remember(tela) { { setTela(telaEstado, tela.volta) } })
            is Tela.Entrada -> TelaEntrada(remember(tela) { { setTela(telaEstado, tela.volta) } })
            is Tela.ListaCompras -> TelaListaCompras(remember(tela) { { setTela(telaEstado, tela.volta) } })
            is Tela.Cadastro -> TelaCadastro(tela.codigoBarras, remember(tela) { { id: String -> setTela(telaEstado, Tela.Ficha(id, tela.volta)) } }, remember(tela) { { setTela(telaEstado, tela.volta) } })
            is Tela.Ficha -> TelaFicha(tela.produtoId, remember(tela) { { setTela(telaEstado, tela.volta) } })
            is Tela.Bipar -> TelaBipar(remember(tela) { { id: String -> setTela(telaEstado, Tela.Ficha(id, tela.volta)) } }, remember(tela) { { codigo: String -> setTela(telaEstado, Tela.Cadastro(codigo, tela.volta)) } }, remember(tela) { { setTela(telaEstado, tela.volta) } })
        }
    }
}
