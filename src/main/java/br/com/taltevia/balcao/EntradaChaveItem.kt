/*
 * Builds each row's key from its index and its row; an out-of-range index throws.
 */
package br.com.taltevia.balcao

import org.json.JSONObject

private class EntradaChaveItem(
    private val key: (Int, JSONObject) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
