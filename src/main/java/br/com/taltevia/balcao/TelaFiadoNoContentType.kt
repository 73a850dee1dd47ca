/*
 * Content-type function that returns null for every item it is given.
 */
package br.com.taltevia.balcao

private object TelaFiadoNoContentType : (Any?) -> Any? {
    override fun invoke(it: Any?) = null
}
