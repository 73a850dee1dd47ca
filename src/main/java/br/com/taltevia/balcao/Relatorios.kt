/*
 * Shows a sales report for a chosen period, fetched from `ponte` as JSON. `TelaRelatorios` keeps
 * three remembered values: the period code, the parsed reply and a failure message. Picking a chip
 * in `SeletorPeriodo` changes the period, which restarts the fetch. The reply is then drawn as a
 * highlight card and a series of `CartaoLista` cards, each built from `LinhaValor` rows. The small
 * top-level helpers turn JSON arrays into lists and format plurals, dates and payment labels for
 * those rows.
 */
package br.com.taltevia.balcao

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CancellationException
import org.json.JSONArray
import org.json.JSONObject

// =============================================================================
// TELA DE RELATÓRIOS
// -----------------------------------------------------------------------------
// Pede à ponte o relatório do período escolhido e mostra a resposta:
// faturamento, lucro, margem, por dia, formas de pagamento, mais vendidos e
// por hora.
// =============================================================================

val PERIODOS = listOf("hoje" to "Hoje", "semana" to "7 dias", "mes" to "Mês")

/**
 * Seleção de período como [FilterChip]: o chip ativo fica azul com texto
 * branco e o inativo fica em branco com texto escuro.
 */
@Composable
fun SeletorPeriodo(periodo: String, aoMudar: (String) -> Unit) {
    // `horizontalScroll` lets the chips slide sideways when the screen is too narrow for all of
    // them.
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        // The order of `PERIODOS` sets the chip order; `valor` is the code passed to `aoMudar` and
        // `rotulo` is the visible text.
        PERIODOS.forEach { (valor, rotulo) ->
            val selecionado = periodo == valor
            // The selected look comes only from the `periodo` argument, and a click only reports
            // `valor`. The highlight therefore moves only when the caller feeds the new period
            // back.
            FilterChip(
                selected = selecionado,
                onClick = { aoMudar(valor) },
                label = { Text(rotulo, style = MaterialTheme.typography.labelLarge) },
                modifier = Modifier.height(48.dp),
                shape = RoundedCornerShape(24.dp),
                colors = FilterChipDefaults.filterChipColors(
                    containerColor = Color.White,
                    labelColor = textoForte,
                    selectedContainerColor = azulBalcao,
                    selectedLabelColor = Color.White,
                ),
                border = FilterChipDefaults.filterChipBorder(
                    enabled = true,
                    selected = periodo == valor,
                    borderColor = borda,
                    selectedBorderColor = azulBalcao,
                ),
            )
        }
    }
}

/** Os objetos de um JSONArray, em ordem, como lista. */
fun JSONArray.objetos(): List<JSONObject> =
    (0 until length()).map { getJSONObject(it) }

/** "1 venda" / "3 vendas" - número junto e palavra no singular/plural certo. */
fun quantosTexto(n: Int, um: String, varios: String): String =
    if (n == 1) "1 $um" else "$n $varios"

/** Os mesmos, chamados como função: `objetos(a)`. */
@JvmName("objetosDe")
fun objetos(a: JSONArray): List<JSONObject> = a.objetos()

/** Os mesmos, chamados no número: `n.quantosTexto("venda", "vendas")`. */
@JvmName("quantosTextoDe")
fun Int.quantosTexto(um: String, varios: String): String = quantosTexto(this, um, varios)

/** A frase curta de falha, chamada no erro: `e.textoDeFalha()`. */
fun Throwable.textoDeFalha(): String = textoDeFalha(this)

/** Data do relatório por dia: "2025-03-12" vira "12/03"; outro formato passa como veio. */
fun formatarData(data: String): String =
    data.split("-").let { if (it.size == 3) "${it[2]}/${it[1]}" else data }

/** Nome da forma de pagamento pelo código; código desconhecido passa como veio. */
fun rotuloForma(forma: String): String = when (forma.lowercase()) {
    "dinheiro" -> "Dinheiro"
    "pix" -> "Pix"
    "credito" -> "Crédito"
    "debito" -> "Débito"
    "fiado" -> "Fiado"
    else -> forma
}

/** Cartão com padding, raio e espaçamento padrão; branco por padrão. */
@Composable
fun CartaoDeTela(
    modifier: Modifier = Modifier,
    cor: Color = Color.White,
    espaco: Int = 10,
    conteudo: @Composable ColumnScope.() -> Unit,
) {
    // `fillMaxWidth` is applied after the caller's modifier, so a card given `weight` inside a Row
    // fills exactly its weighted share.
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(16.dp),
        color = cor,
    ) {
        // `espaco` is the gap in dp between children; `CartaoLista` passes 0 because its rows
        // carry their own vertical padding.
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(espaco.dp),
            content = conteudo,
        )
    }
}

/** Rótulo de grupo: caixa-alta pequena e cinza (CAIXA, TAGS, …). */
@Composable
fun RotuloDeGrupo(texto: String, modifier: Modifier = Modifier) {
    // Kotlin's `uppercase()` is locale-invariant, so the label is capitalized the same way on any
    // device language.
    Text(
        text = texto.uppercase(),
        modifier = modifier,
        style = MaterialTheme.typography.labelMedium,
        color = TextoSuave,
    )
}

/** Selo arredondado de uma linha, com texto na [cor] sobre o [fundo]. */
@Composable
fun SeloColorido(texto: String, cor: Color, fundo: Color) {
    // `RoundedCornerShape(50)` is a percentage, giving pill-shaped ends. Clipping before
    // `background` makes the fill follow that shape, and padding after it puts the space inside
    // the colored area.
    Box(
        modifier = Modifier.clip(RoundedCornerShape(50)).background(fundo)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        Text(texto, style = MaterialTheme.typography.labelMedium, color = cor, fontWeight = FontWeight.SemiBold, maxLines = 1)
    }
}

/** Recado em faixa colorida com uma barrinha à esquerda, nas cores do [tipo]. */
@Composable
fun RecadoNaTela(texto: String, tipo: TipoRecado = TipoRecado.ERRO) {
    // This `when` has no `else`, so the compiler requires a branch for every `TipoRecado` value
    // before it will build.
    val (cor, fundo) = when (tipo) {
        TipoRecado.ERRO -> perigo to perigoFundo
        TipoRecado.SUCESSO -> sucesso to sucessoFundo
        TipoRecado.ALERTA -> alerta to AlertaFundo
    }
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(fundo)
            .padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // This is the small colored bar on the left, 4 by 16 dp; the 1 dp top padding nudges it
        // down next to the text.
        Box(Modifier.padding(top = 1.dp).width(4.dp).height(16.dp).clip(RoundedCornerShape(2.dp)).background(cor))
        Spacer(Modifier.width(10.dp))
        Text(texto, color = cor, fontWeight = FontWeight.Medium, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Fundo do recado de alerta. */
val AlertaFundo = androidx.compose.ui.graphics.Color(0xFFFFF4E0)

/**
 * Uma linha de número: título à esquerda, valor à direita, e um detalhe
 * discreto embaixo do título (quando houver).
 */
@Composable
fun LinhaValor(titulo: String, valor: String, detalhe: String = "", corValor: Color = textoForte) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // `weight(1f)` gives the title column all the width the value does not use. A long title
        // wraps to two lines and then ellipsizes instead of pushing the value off screen.
        Column(modifier = Modifier.weight(1f)) {
            Text(titulo, style = MaterialTheme.typography.bodyLarge, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // With the default empty `detalhe`, or a blank one, no second line is drawn.
            if (detalhe.isNotBlank()) {
                Text(detalhe, style = MaterialTheme.typography.bodySmall)
            }
        }
        Spacer(Modifier.width(12.dp))
        // A monospaced font keeps digits lined up from row to row.
        Text(valor, fontWeight = FontWeight.SemiBold, fontFamily = fonteMono, fontSize = 15.sp, color = corValor)
    }
}

@Composable
fun TelaRelatorios(aoVoltar: () -> Unit) {
    // Holds the period code sent to `ponte`; it starts at "hoje", so that chip is selected first.
    var periodo by remember { mutableStateOf("hoje") }
    // A null value means no reply yet for the current period.
    var dados by remember { mutableStateOf<JSONObject?>(null) }
    var falha by remember { mutableStateOf<String?>(null) }

    // The system back gesture calls the same `aoVoltar` as the top bar.
    BackHandler(onBack = aoVoltar)

    // The effect is keyed on `periodo`, so a new period cancels the request still running and
    // starts a fresh one.
    LaunchedEffect(periodo) {
        // Both values are cleared first so the screen shows "Calculando…" rather than the previous
        // period's numbers while it waits.
        dados = null
        falha = null
        try {
            // Any failure lands in falha, including a reply that is not a JSON object, because
            // ponte then throws JSONException.
            dados = ponte("relatorio_do_periodo", periodo)
        } catch (e: CancellationException) {
            // Cancellation is rethrown so a fetch stopped by a period change or by leaving the
            // screen ends normally and is never shown as a failure.
            throw e
        } catch (e: Exception) {
            falha = textoDeFalha(e)
        }
    }

    Column(
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        TopoDaTela(titulo = "Relatórios", aoVoltar = aoVoltar, subtitulo = "Vendas, lucro e mais vendidos")

    SeletorPeriodo(periodo) { periodo = it }

    Column(
        modifier = Modifier.verticalScroll(rememberScrollState()).padding(bottom = 16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        falha?.let { RecadoNaTela(it) }

        // This picks one of three states: a failure shows only the banner, no data and no failure
        // shows the loading text, and data falls through to the report. `return@Column` leaves
        // only this inner Column's content.
        val arvore = dados ?: run {
            if (falha == null) Text("Calculando…", color = textoSuave)
            return@Column
        }

        // The `get*` reads below throw `JSONException` when a key is missing or has the wrong
        // type. They run during composition, outside the try in the effect.
        val resumo = arvore.getJSONObject("resumo")

        // With zero sales, the empty state replaces the whole report and none of the arrays are
        // read.
        if (resumo.getInt("vendas") == 0) {
            TelaVazia(
                pose = Pose.TRABALHANDO,
                titulo = "Sem vendas neste período",
                texto = "Quando houver vendas, os números aparecem aqui.",
            )
            return@Column
        }

        DestaqueFaturamento(resumo)

        val porDia = arvore.getJSONArray("por_dia").objetos()
        // With zero or one day the card is left out entirely. The other cards show their empty
        // text instead.
        if (porDia.size > 1) {
            // Values arrive as strings and are shown as sent after "R$ ". For example, `vendas` 1
            // gives "1 venda" and 3 gives "3 vendas".
            CartaoLista("Por dia", porDia) { d ->
                LinhaValor(
                    formatarData(d.getString("data")),
                    "R$ " + d.getString("valor"),
                    quantosTexto(d.getInt("vendas"), "venda", "vendas"),
                )
            }
        }

        // `rotuloForma` lowercases the code first, so "PIX" also becomes "Pix"; an unknown code is
        // shown raw.
        CartaoLista("Formas de pagamento", arvore.getJSONArray("por_forma").objetos()) { f ->
            LinhaValor(
                rotuloForma(f.getString("forma")),
                "R$ " + f.getString("valor"),
                quantosTexto(f.getInt("vendas"), "venda", "vendas"),
            )
        }

        CartaoLista("Mais vendidos", arvore.getJSONArray("mais_vendidos").objetos()) { p ->
            val porcoes = p.getInt("porcoes")
            // The detail line joins item and drink counts with " · ". For example, itens 1 and
            // porcoes 2 give "1 item · 2 bebidas", while itens 3 and porcoes 0 give "3 itens". The
            // filter drops the empty drink text so no stray separator is left.
            LinhaValor(
                p.getString("nome"),
                "R$ " + p.getString("valor"),
                listOf(
                    quantosTexto(p.getInt("itens"), "item", "itens"),
                    if (porcoes > 0) quantosTexto(porcoes, "bebida", "bebidas") else "",
                ).filter { it.isNotBlank() }.joinToString(" · "),
            )
        }

        // `hora` is an integer, so 14 is shown as "14h".
        CartaoLista("Por hora", arvore.getJSONArray("por_hora").objetos()) { h ->
            LinhaValor(
                "${h.getInt("hora")}h",
                "R$ " + h.getString("valor"),
                quantosTexto(h.getInt("vendas"), "venda", "vendas"),
            )
        }
    }
    }
}

/**
 * Cartão azul com o faturamento, as vendas, o ticket médio e a comparação
 * do período; abaixo, lucro e margem lado a lado.
 */
@Composable
private fun DestaqueFaturamento(resumo: JSONObject) {
    // The blue card uses tight 4 dp spacing; each text line below it is slightly more transparent
    // white than the line above.
    CartaoDeTela(cor = azulBalcao, espaco = 4) {
            Text("Faturamento", style = MaterialTheme.typography.labelLarge, color = Color.White.copy(alpha = 0.8f))
            Text(
                "R$ " + resumo.getString("faturamento"),
                fontSize = 34.sp,
                fontWeight = FontWeight.Bold,
                fontFamily = fonteMono,
                color = Color.White,
            )
            Text(
                quantosTexto(resumo.getInt("vendas"), "venda", "vendas") +
                    " · ticket médio R$ " + resumo.getString("ticket_medio"),
                style = MaterialTheme.typography.bodyMedium,
                color = Color.White.copy(alpha = 0.85f),
            )
            // `comparacao` must be present, since `getString` throws without it, but a blank value
            // simply hides the line.
            val comparacao = resumo.getString("comparacao")
            if (comparacao.isNotBlank()) {
                Text(comparacao, style = MaterialTheme.typography.bodySmall, color = Color.White.copy(alpha = 0.75f))
            }
        }

        // This Row is emitted after the blue card into the caller's Column, so it appears below
        // the card as a sibling. Equal weights give lucro and margem half the width each, minus
        // the 10 dp gap.
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            CartaoDeTela(modifier = Modifier.weight(1f), espaco = 2) {
                Text("Lucro", style = MaterialTheme.typography.labelMedium, color = textoSuave)
                Text(
                    "R$ " + resumo.getString("lucro"),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = fonteMono,
                )
            }
            CartaoDeTela(modifier = Modifier.weight(1f), espaco = 2) {
                Text("Margem", style = MaterialTheme.typography.labelMedium, color = textoSuave)
                // `margem_pct` is shown as sent with "%" appended, so "32.5" becomes "32.5%".
                Text(
                    resumo.getString("margem_pct") + "%",
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                    fontFamily = FonteMono,
                )
            }
        }
}

/**
 * Um cartão com [titulo] e cada item renderizado por [linha], com uma
 * divisória cinza entre eles; lista vazia mostra o texto [vazio].
 */
@Composable
fun CartaoLista(
    titulo: String,
    linhas: List<JSONObject>,
    vazio: String = "Nada no período.",
    linha: @Composable (JSONObject) -> Unit,
) {
    // With spacing 0, the gaps come only from the title's bottom padding and each row's 10 dp
    // vertical padding.
    CartaoDeTela(espaco = 0) {
        Text(titulo, style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(bottom = 6.dp))
        // An empty list still draws the card and its title, followed by the `vazio` text.
        if (linhas.isEmpty()) {
            Text(vazio, style = MaterialTheme.typography.bodyMedium, color = textoSuave)
        } else {
            // A divider goes before every item except the first, so n rows get n − 1 dividers.
            linhas.forEachIndexed { i, item ->
                if (i > 0) HorizontalDivider(color = borda)
                // Each row is wrapped in a padded Box, so the `linha` lambda draws only its
                // content and the spacing stays uniform.
                Box(Modifier.padding(vertical = 10.dp), contentAlignment = Alignment.TopStart) { linha(item) }
            }
        }
    }
}

@Composable
fun ParChaveValor(chave: String, valor: String) {
    // The key takes all width the value leaves free, which keeps values flush right in monospace,
    // like `LinhaValor` but on a single line.
    Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        Text(chave, modifier = Modifier.weight(1f), color = textoSuave, style = MaterialTheme.typography.bodyMedium)
        Text(valor, fontWeight = FontWeight.SemiBold, fontFamily = fonteMono, style = MaterialTheme.typography.bodyMedium)
    }
}
