/*
 * Reads items[i], then gives every index a null content type.
 */
package br.com.taltevia.balcao

class EstoqueItemTipo(private val items: List<Any?>) : (Int) -> Any? { override fun invoke(i: Int): Any? { items[i]; return null } }
