/*
 * each lambda maps one JSON report row onto LinhaValor as label, value prefixed with "R$ " and a
 * detail line; getString and getInt throw JSONException when a key is missing.
 */
package br.com.taltevia.balcao

import androidx.compose.runtime.Composable
import org.json.JSONObject

/**
 * linhas das listas de relatorios (por dia, forma, descricao e hora),
 * guardadas como instancias unicas para serem reutilizadas entre recomposicoes.
 */
object ComposableSingletonsRelatorios {
  /**
   * the "vendas" count must be an integer and is passed with singular and plural words to
   * quantosTexto.
   */
  internal val linhaDia: @Composable (JSONObject) -> Unit = { l ->
    LinhaValor(
      l.getString("dia"),
      "R$ " + l.getString("valor"),
      quantosTexto(l.getInt("vendas"), "venda", "vendas"),
    )
  }

  /**
   * "participacao" is shown as stored, only suffixed with " do total".
   */
  internal val linhaForma: @Composable (JSONObject) -> Unit = { l ->
    LinhaValor(
      l.getString("forma"),
      "R$ " + l.getString("valor"),
      l.getString("participacao") + " do total",
    )
  }

  /**
   * quantidade is read as a string, so no numeric formatting applies.
   */
  internal val linhaDescricao: @Composable (JSONObject) -> Unit = { l ->
    LinhaValor(
      l.getString("descricao"),
      "R$ " + l.getString("valor"),
      "Quantidade " + l.getString("quantidade"),
    )
  }

  /**
   * same shape as linhaDia, labelled by "hora".
   */
  internal val linhaHora: @Composable (JSONObject) -> Unit = { l ->
    LinhaValor(
      l.getString("hora"),
      "R$ " + l.getString("valor"),
      quantosTexto(l.getInt("vendas"), "venda", "vendas"),
    )
  }
}
