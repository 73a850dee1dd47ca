package br.com.taltevia.balcao

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import org.json.JSONObject

private class TelaFiadoItemContent(
    private val items: List<*>,
    private val sucessoState: MutableState<String?>,
    private val pessoaNomeState: MutableState<String>,
    private val pessoaIdState: MutableState<String?>
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int
    ) {
        var flags = changed
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        // Low bits of `changed` describe `scope` and `index`. When the caller left them as 0, they
        // are compared here: 4/32 mean changed and 2/16 mean unchanged.
        if ((flags and 6) == 0) {
            flags = flags or (if (composer.changed(scope)) 4 else 2)
        }
        if ((flags and 48) == 0) {
            flags = flags or (if (composer.changed(index)) 32 else 16)
        }
        // The body is skipped only when the masked flags equal 146, meaning scope and index are
        // both known unchanged.
        if (composer.shouldExecute((flags and 147) != 146, flags and 1)) {
            if (isTraceInProgress()) {
                traceEventStart(
                    802480018,
                    flags,
                    -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)"
                )
            }
            // Every item must be a JSONObject; any other item throws here.
            val devedor = items[index] as JSONObject
            composer.startReplaceGroup(2083682925)
            sourceInformation(composer, "CN(d)*116@5112L179,116@5096L195:Fiado.kt#3l8tiu")
            sourceInformationMarkerStart(composer, -71331258, "CC(remember):Fiado.kt#9igjgp")
            // Só recria a ação de escolha quando o devedor desta linha muda.
            val devedorMudou = composer.changedInstance(devedor)
            val lembrado = composer.rememberedValue()
            val aoEscolher: () -> Unit =
                if (devedorMudou || lembrado === Composer.Companion.Empty) {
                    // Clears the previous success message before choosing. getString throws
                    // JSONException on tap, not while composing, if "nome" or "pessoa_id" is
                    // missing.
                    val value = {
                        sucessoState.value = null
                        pessoaNomeState.value = devedor.getString("nome")
                        pessoaIdState.value = devedor.getString("pessoa_id")
                    }
                    composer.updateRememberedValue(value)
                    value
                } else {
                    @Suppress("UNCHECKED_CAST")
                    lembrado as () -> Unit
                }
            sourceInformationMarkerEnd(composer)
            LinhaDevedor(devedor, aoEscolher, composer, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
