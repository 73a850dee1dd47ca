/*
 * Builds each lazy-list key by passing the index and its item to chave.
 */
package br.com.taltevia.balcao

class EstoqueItemChave(private val chave: (Int, Any?) -> Any, private val items: List<Any?>) : (Int) -> Any { override fun invoke(i: Int): Any { return chave(i, items[i]) } }
