/*
 * Reads the item at an index and returns contentType's result for it.
 */
package br.com.taltevia.balcao

class ItensPadraoTipo(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
