/*
 * Gives a DisposableEffect its cleanup object: dispose removes the held observer from the owner's
 * lifecycle, so the observer stops receiving events once the effect leaves composition.
 */
package br.com.taltevia.balcao

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class RemoveObserverOnDispose(
    private val donoDoCiclo: LifecycleOwner,
    private val observador: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() {
        donoDoCiclo.lifecycle.removeObserver(observador)
    }
}
