/*
 * Drives MainActivity under Robolectric with native graphics and polls its screen until the
 * visible texts stop changing, then draws the whole window into a PNG and prints those texts.
 * iniciar builds and sets up the activity, then runs a loop that advances the main looper's clock
 * and also sleeps in real time, because replies come from other threads. Each reading comes from
 * textosNaTela, which walks the view tree down to every Compose root. From each root, textosDoNo
 * collects the texts of the semantics nodes in tree order.
 */
package br.com.taltevia.balcao

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Starts the app as a phone would: MainActivity under Robolectric, its brain in python3 through the Chaquopy
 * stand-in (stubs/). Waits until the screen settles, saves target/iniciar.png and prints the texts on screen.
 * Not part of the normal run: `mvn -B test -Dtest=Iniciar`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h780dp-xhdpi")
class Iniciar {

    @Test
    fun iniciar() {
        val atividade = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val raiz = atividade.window.decorView.rootView
        // The brain answers on its own thread: let the main looper and the clock run until the texts stop changing.
        var textos = emptyList<String>()
        var iguais = 0
        repeat(400) {
            // Once 50 readings in a row have matched, the remaining rounds do nothing; if the
            // screen never settles, the texts from round 400 are kept.
            if (iguais >= 50) return@repeat
            // This runs the tasks posted for the next 100 ms of Robolectric's clock, and the real
            // sleep below gives the other threads time to post their answers.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(40)
            val agora = textosNaTela(raiz)
            // Any change resets the count, so the texts must hold for 50 rounds in a row.
            iguais = if (agora == textos) iguais + 1 else 0
            textos = agora
        }
        // This uses the decor view's size after setup's layout, so at 360×780 dp and xhdpi (×2)
        // the image is 720×1560 pixels.
        val imagem = Bitmap.createBitmap(raiz.width, raiz.height, Bitmap.Config.ARGB_8888)
        raiz.draw(Canvas(imagem))
        // The path is relative, so it resolves against the test process's working directory.
        val arquivo = File("target/iniciar.png")
        arquivo.outputStream().use { imagem.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Tela salva em ${arquivo.absolutePath}")
        println("Textos na tela:")
        textos.forEach { println("  $it") }
    }

    private fun textosNaTela(vista: View): List<String> = when {
        // The unmerged tree is read so that each node's own text is listed, rather than texts
        // merged into their parent.
        vista is ViewRootForTest -> mutableListOf<String>().also { textosDoNo(vista.semanticsOwner.unmergedRootSemanticsNode, it) }
        vista is ViewGroup -> (0 until vista.childCount).flatMap { textosNaTela(vista.getChildAt(it)) }
        else -> emptyList()
    }

    private fun textosDoNo(no: SemanticsNode, textos: MutableList<String>) {
        // A node may carry several Text entries, and each becomes its own line; an editable
        // field's content is marked with a "[campo]" prefix.
        no.config.getOrNull(SemanticsProperties.Text)?.forEach { textos += it.text }
        no.config.getOrNull(SemanticsProperties.EditableText)?.let { textos += "[campo] ${it.text}" }
        no.children.forEach { textosDoNo(it, textos) }
    }
}
