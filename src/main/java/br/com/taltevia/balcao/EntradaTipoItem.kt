package br.com.taltevia.balcao

import org.json.JSONObject

private class EntradaTipoItem(
    private val items: List<JSONObject>,
) : (Int) -> Any? {
    // All rows share the same content type.
    override fun invoke(index: Int): Any? {
        // Indexing keeps the usual bounds check before the shared null type.
        items[index]
        return null
    }
}
