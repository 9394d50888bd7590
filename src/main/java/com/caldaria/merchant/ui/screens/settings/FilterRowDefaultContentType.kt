/*
 * Content-type function that returns null for every item, whatever it is.
 */
package com.caldaria.merchant.ui.screens.settings

object FilterRowDefaultContentType : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
