package br.com.taltevia.balcao

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.geometry.Rect

// ---------- a lousa do tour ----------
// Cada lugar que tem algo para o tour apontar guarda, pelo nome, a área que ocupa na tela.
class AlvosDoTour {
    /**
     * Each name holds one area, and saving it again replaces the old one; reads recompose when it
     * changes.
     */
    val posicoes = mutableStateMapOf<String, Rect>()
}
