package br.com.taltevia.balcao

/** Chave padrão dos itens: nenhuma. */
object NullItemKey : (Any?) -> Any? {
    /**
     * Ignores the item, so every item gets the same null key.
     */
    override fun invoke(item: Any?): Any? = null
}
