/*
 * Sealed set of screen states for navigation: each screen opened from the logged-in area holds the
 * Dentro it returns to, so going back restores the name, profile and selected tab.
 */
package br.com.taltevia.balcao

/** Telas — tudo empilha por cima das abas. */
sealed interface Tela {
    data object Conectar : Tela
    data object Entrar : Tela
    data object Preparando : Tela
    /**
     * The tab defaults to INICIO when none is given.
     */
    data class Dentro(val nome: String, val perfil: String, val aba: Aba = Aba.INICIO) : Tela
    data class Bipar(val volta: Dentro) : Tela
    data class Cadastro(val codigoBarras: String, val volta: Dentro) : Tela
    data class Ficha(val produtoId: String, val volta: Dentro) : Tela
    data class Caixa(val volta: Dentro) : Tela
    data class Vendas(val volta: Dentro) : Tela
    data class Contagem(val volta: Dentro) : Tela
    data class Fiado(val volta: Dentro) : Tela
    data class ListaCompras(val volta: Dentro) : Tela
    data class Equipe(val volta: Dentro) : Tela
    /**
     * The return target is nullable, so this screen can open with no logged-in state behind it.
     */
    data class Assinatura(val volta: Dentro?) : Tela
    data class Entrada(val volta: Dentro) : Tela
    data class Relatorios(val volta: Dentro) : Tela
    data class Pedidos(val volta: Dentro) : Tela
    data class Impressora(val volta: Dentro) : Tela
    data class Fiscal(val volta: Dentro) : Tela
}
