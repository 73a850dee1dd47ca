/*
 * Adapts a per-item key lambda into a key lookup by index over items.
 */
package br.com.taltevia.balcao

private class TelaFiadoItemKey(
    private val key: (Any?) -> Any,
    private val items: List<*>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
