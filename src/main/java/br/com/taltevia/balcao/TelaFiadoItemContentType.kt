/*
 * Adapts a per-item content-type lambda into a lookup by index over a fixed list.
 */
package br.com.taltevia.balcao

private class TelaFiadoItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<*>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
