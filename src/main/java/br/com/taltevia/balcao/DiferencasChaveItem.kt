/*
 * Derives each row's key from its index and the row at that index, in that order.
 */
package br.com.taltevia.balcao

import org.json.JSONObject

private class DiferencasChaveItem(
    private val key: (Int, JSONObject) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
