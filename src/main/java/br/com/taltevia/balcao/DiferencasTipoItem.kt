package br.com.taltevia.balcao

import org.json.JSONObject

private class DiferencasTipoItem(
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    // All rows share the same content type.
    override fun invoke(index: Int): Any? {
        // An out-of-range index still throws here rather than returning null.
        items[index]
        return null
    }
}
