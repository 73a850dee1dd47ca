package br.com.taltevia.balcao

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * rotulos dos botoes do tour, guardados como instancias unicas
 * para serem reutilizados entre recomposicoes.
 */
object ComposableSingletonsTour {
  /**
   * the RowScope receiver matches the content slot of Material3 buttons, so each label can be
   * passed directly as button content.
   */
  internal val botaoComecar: @Composable RowScope.() -> Unit = {
    Text("Começar")
  }

  internal val botaoPular: @Composable RowScope.() -> Unit = {
    Text("Pular")
  }

  internal val botaoAnterior: @Composable RowScope.() -> Unit = {
    Text("Anterior")
  }

  internal val botaoAgoraNao: @Composable RowScope.() -> Unit = {
    Text("Agora não")
  }
}
