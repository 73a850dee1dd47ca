package br.com.taltevia.balcao

import org.json.JSONObject

private class ContagemTipoItem(
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    // All rows share the same content type.
    override fun invoke(index: Int): Any? {
        // The lookup still throws on an out-of-range index before null is returned.
        items[index]
        return null
    }
}
