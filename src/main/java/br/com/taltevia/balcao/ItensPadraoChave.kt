/*
 * Turns a per-item key function into a per-index one; indexes outside items throw.
 */
package br.com.taltevia.balcao

class ItensPadraoChave(private val key: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
