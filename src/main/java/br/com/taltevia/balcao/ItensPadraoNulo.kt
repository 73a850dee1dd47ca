/*
 * A function that returns null for every item, whatever it is given.
 */
package br.com.taltevia.balcao

object ItensPadraoNulo : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
