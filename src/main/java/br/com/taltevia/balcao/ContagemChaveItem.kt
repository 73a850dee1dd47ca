/*
 * Gets each row's key by passing its index and items[index] to key; an out-of-range index throws.
 */
package br.com.taltevia.balcao

import org.json.JSONObject

private class ContagemChaveItem(
    private val key: (Int, JSONObject) -> Any,
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any =
        key(index, items[index])
}
