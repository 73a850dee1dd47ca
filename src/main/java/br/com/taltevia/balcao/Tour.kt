/*
 * Runs a step-by-step guided tour as an overlay that dims the screen and cuts a glowing hole
 * around the component each step points at. Components mark themselves with alvoDoTour, which
 * writes their root-coordinate bounds into the AlvosDoTour supplied by ComAlvosDoTour. TourDoApp
 * reads those bounds for the current step and draws the dimming, the pulsing outline and a
 * pointing hand. It then places the BalaoDoTour card in the free half of the screen. The caller
 * owns the step index: navigation only reports the new index through aoMudar, or a finishing
 * reason ("concluido", "pulado" or "adiado") through aoTerminar.
 */
package br.com.taltevia.balcao

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp

/**
 * Defaults to null, so any composable outside ComAlvosDoTour sees no tour and alvoDoTour leaves
 * its modifier untouched.
 */
val LocalAlvosDoTour = compositionLocalOf<AlvosDoTour?> { null }

/** Disponibiliza os alvos do tour para o conteúdo, que registra neles suas posições. */
@Composable
fun ComAlvosDoTour(alvos: AlvosDoTour, conteudo: @Composable () -> Unit) =
    CompositionLocalProvider(LocalAlvosDoTour provides alvos, content = conteudo)

/** Marca o componente como alvo do tour, pelo id. */
@Composable
fun Modifier.alvoDoTour(id: String): Modifier {
    // Without a provider the receiver is returned unchanged, so marking a component costs nothing
    // when no tour is set up.
    val tour = LocalAlvosDoTour.current ?: return this
    // Runs after every layout pass, so the stored rectangle follows moves and resizes. Two
    // components using the same id overwrite each other, and the last one laid out wins.
    return onGloballyPositioned { tour.posicoes[id] = it.boundsInRoot() }
}

/**
 * indice must be a valid position in etapas, because etapas[indice] throws otherwise. The tour
 * never changes its own step; it only reports the new index or a finishing reason to the caller.
 */
@Composable
fun TourDoApp(
    indice: Int,
    boasVindas: Boolean,
    aoMudar: (Int) -> Unit,
    aoTerminar: (String) -> Unit,
    etapas: List<EtapaDoTour> = ROTEIRO_DO_APP,
) {
    val etapa = etapas[indice]
    val tour = LocalAlvosDoTour.current
    // The rectangle is null when the step has no alvo, or when nothing has registered that id yet.
    // Then no hole or hand is drawn and the balloon is centred.
    val alvoRect = etapa.alvo?.let { tour?.posicoes?.get(it) }
    val densidade = LocalDensity.current
    val margem = with(densidade) { 8.dp.toPx() }
    // Grows the target by 8dp on each side. At density 2, margem is 16px, so bounds
    // (50,500)-(150,540) become (34,484)-(166,556).
    val alvo = alvoRect?.let {
        Rect(it.left - margem, it.top - margem, it.right + margem, it.bottom + margem)
    }

    // Goes from 0.3 to 1 and back, 700ms each way. It drives the outline alpha, 0.35 + brilho ×
    // 0.5, which swings from 0.5 to 0.85, and the alpha of the glow image under the hand.
    val brilho by rememberInfiniteTransition(label = "luz").animateFloat(
        initialValue = 0.3f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 700, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "luz",
    )

    // Back steps to the previous step. On the first step it ends the tour as "adiado", the same
    // result as the "Agora não" button.
    BackHandler {
        if (indice > 0) aoMudar(indice - 1) else aoTerminar("adiado")
    }

    BoxWithConstraints(
        // O balão não pode deixar passar um toque para a tela de baixo.
        modifier = Modifier
            .fillMaxSize()
            .pointerInput(Unit) { detectTapGestures(onTap = {}) },
    ) {
        // Example: on an 800px-tall screen, a target centred at y = 600 is below 400, so
        // balaoEmCima is true and the balloon goes to the top.
        val alturaTelaPx = with(densidade) { maxHeight.toPx() }
        // O balão vai para a metade livre: se o destaque fica na metade
        // de baixo da tela, ele sobe; se fica em cima, desce.
        val balaoEmCima = alvo != null && alvo.center.y > alturaTelaPx / 2f

        Canvas(
            modifier = Modifier
                .fillMaxSize()
                // Offscreen para o BlendMode.Clear recortar só o escurecimento.
                .graphicsLayer(compositingStrategy = CompositingStrategy.Offscreen),
        ) {
            // Order matters: the dimming must be painted first so the Clear rectangle has
            // something to erase. The outline comes after the clear so it is not erased with the
            // hole.
            drawRect(color = Escuro)
            if (alvo != null) {
                val raio = CornerRadius(18.dp.toPx())
                drawRoundRect(
                    color = Color.Black,
                    topLeft = alvo.topLeft,
                    size = alvo.size,
                    cornerRadius = raio,
                    blendMode = BlendMode.Clear,
                )
                drawRoundRect(
                    color = LuzAmarela.copy(alpha = 0.35f + brilho * 0.5f),
                    topLeft = alvo.topLeft,
                    size = alvo.size,
                    cornerRadius = raio,
                    style = Stroke(width = 3.dp.toPx()),
                )
            }
        }

        // The hand is only drawn when there is a highlighted target to point at.
        if (alvo != null) {
            val larguraMao = with(densidade) { 92.dp.toPx() }
            val alturaMao = with(densidade) { 58.dp.toPx() }
            // A mão aponta para baixo quando o balão está em cima, e ao
            // contrário: a ponta encosta no destaque.
            val rotacao = if (balaoEmCima) 90f else -90f
            // Girada, a largura da mão vira a altura: por isso cy se afasta
            // do destaque por larguraMao / 2.
            val cx = alvo.center.x
            // Example at density 2: larguraMao is 184px. With alvo.top = 484, cy = 484 − 92 − 4 =
            // 388. After the 90° turn the hand spans 296–480 vertically, leaving a 4px gap above
            // the hole.
            val cy = if (balaoEmCima) alvo.top - larguraMao / 2f - 4f
            else alvo.bottom + larguraMao / 2f + 4f
            // The offset puts the box centre at (cx, cy). rotate turns it about that centre, so
            // the position holds for both directions.
            Box(
                modifier = Modifier
                    .offset { IntOffset((cx - larguraMao / 2f).toInt(), (cy - alturaMao / 2f).toInt()) }
                    .size(92.dp, 58.dp)
                    .rotate(rotacao),
                contentAlignment = Alignment.TopStart,
            ) {
                // The glow image is composed first, so it sits behind the hand and only its alpha
                // pulses.
                Image(
                    painter = painterResource(R.drawable.mao_brilho),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize().alpha(brilho),
                    contentScale = ContentScale.Fit,
                )
                Image(
                    painter = painterResource(R.drawable.mao),
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Fit,
                )
            }
        }

        // With no target the balloon is centred. Otherwise it goes to the edge opposite the
        // highlight, as chosen by balaoEmCima.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(16.dp),
            contentAlignment = when {
                alvo == null -> Alignment.Center
                balaoEmCima -> Alignment.TopCenter
                else -> Alignment.BottomCenter
            },
        ) {
            // numero is 1-based for display, and the welcome layout only appears on index 0.
            // Pressing next on the last index finishes with "concluido" instead of moving past the
            // end.
            BalaoDoTour(
                etapa = etapa,
                numero = indice + 1,
                total = etapas.size,
                boasVindas = boasVindas && indice == 0,
                aoAnterior = { aoMudar(indice - 1) },
                aoProximo = { if (indice == etapas.lastIndex) aoTerminar("concluido") else aoMudar(indice + 1) },
                aoPular = { aoTerminar("pulado") },
                aoAgoraNao = { aoTerminar("adiado") },
                modifier = Modifier.padding(top = if (balaoEmCima) 24.dp else 0.dp),
            )
        }
    }
}

/**
 * Renders the step card: pose image, title and text, a progress row, and either the welcome pair
 * of buttons or the regular navigation row. Every action is delegated to the callbacks; the card
 * keeps no state of its own.
 */
@Composable
private fun BalaoDoTour(
    etapa: EtapaDoTour,
    numero: Int,
    total: Int,
    boasVindas: Boolean,
    aoAnterior: () -> Unit,
    aoProximo: () -> Unit,
    aoPular: () -> Unit,
    aoAgoraNao: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // ultimo relies on numero being 1-based. With total 8, only numero 8 counts as the last step.
    val ultimo = numero == total
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(24.dp),
        color = Color.White,
        shadowElevation = 12.dp,
    ) {
        Column(
            modifier = Modifier.padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Image(
                    painter = painterResource(etapa.pose),
                    contentDescription = null,
                    modifier = Modifier.size(84.dp),
                    contentScale = ContentScale.Fit,
                )
                Spacer(Modifier.width(12.dp))
                Column(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(4.dp),
                ) {
                    Text(etapa.titulo, color = azulBalcao, style = MaterialTheme.typography.titleLarge)
                    Text(etapa.texto, color = textoForte, style = MaterialTheme.typography.bodyMedium)
                }
            }

            // Progresso: número da etapa e um ponto por etapa.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text("$numero de $total", color = textoSuave, style = MaterialTheme.typography.labelMedium)
                Spacer(Modifier.width(10.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                    // Draws one dot per step and fills every dot up to the current one. For numero
                    // 3 of 8, dots 0–2 are filled and 3–7 stay plain.
                    repeat(total) { i ->
                        Box(
                            modifier = Modifier
                                .size(7.dp)
                                .clip(CircleShape)
                                .background(if (i < numero) azulBalcao else borda),
                        )
                    }
                }
            }

            // The welcome layout replaces Pular and Anterior with only two choices: postpone, or
            // go on to the next step.
            if (boasVindas) {
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    OutlinedButton(onClick = aoAgoraNao, modifier = Modifier.weight(1f).height(48.dp)) {
                        Text("Agora não")
                    }
                    Button(onClick = aoProximo, modifier = Modifier.weight(1f).height(48.dp)) {
                        Text("Mostrar o app")
                    }
                }
            } else {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Skipping is hidden on the last step, where Concluir already ends the tour.
                    if (!ultimo) {
                        TextButton(onClick = aoPular, modifier = Modifier.height(48.dp)) {
                            Text("Pular")
                        }
                    }
                    Spacer(Modifier.weight(1f))
                    // Anterior only appears from step 2 on. This keeps aoAnterior from reporting
                    // index −1, since TourDoApp does not check it.
                    if (numero > 1) {
                        OutlinedButton(onClick = aoAnterior, modifier = Modifier.height(48.dp)) {
                            Text("Anterior")
                        }
                    }
                    // On the last step this button reads Concluir. It calls the same aoProximo,
                    // which TourDoApp turns into "concluido".
                    Button(onClick = aoProximo, modifier = Modifier.height(48.dp)) {
                        Text(if (ultimo) "Concluir" else "Próximo")
                    }
                }
            }
        }
    }
}

/**
 * Eight steps, shown in list order, and the progress row counts them as its total. The string ids
 * in fifth position are looked up in the positions registered through alvoDoTour, so they must
 * match those ids exactly for the hole and hand to appear. The first and last entries pass none,
 * so their balloon is centred.
 */
val ROTEIRO_DO_APP = listOf(
    EtapaDoTour("ola", "Bem-vindo ao Balcão no celular", "Em um minuto eu mostro onde fica cada coisa. Vamos lá?", Pose.ACENANDO),
    EtapaDoTour("vendas", "Como está a loja", "Vendas de hoje, da semana e do mês, e quem está com o caixa aberto.", Pose.EXPLICANDO, "inicio.vendas"),
    EtapaDoTour("conexao", "Tudo salvo, com ou sem internet", "Aqui você vê se o celular está sincronizado com a loja. Sem internet, nada se perde.", Pose.EXPLICANDO, "conexao"),
    EtapaDoTour("estoque", "Estoque", "Busque produtos, faça a contagem, dê entrada no que chegou e cadastre novos.", Pose.APONTANDO, "aba.estoque"),
    EtapaDoTour("bipar", "Bipar", "De qualquer tela: aponte a câmera para o código de barras e o produto aparece.", Pose.APONTANDO, "bipar"),
    EtapaDoTour("vender", "Vender", "Monte a venda, receba em dinheiro, Pix ou cartão e emita a NFC-e.", Pose.APONTANDO, "aba.vender"),
    EtapaDoTour("mais", "Mais", "Caixa, fiado, pedidos do site, relatórios, equipe e as configurações do celular.", Pose.APONTANDO, "aba.mais"),
    EtapaDoTour("fim", "Pronto!", "Para ver de novo, é só tocar em Mais › Conhecer o app.", Pose.COMEMORANDO),
)

/**
 * Painted over the whole screen as the dimming layer, with the target hole cleared out of it.
 */
private val Escuro = Color(0xB8081422)
/**
 * Used as the pulsing outline colour around the hole, with its alpha replaced each frame.
 */
private val LuzAmarela = Color(0xFFFFD640)
