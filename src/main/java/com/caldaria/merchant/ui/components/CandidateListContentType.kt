/*
 * Adapts a per-item content-type function into a lookup by index over a fixed list.
 */
package com.caldaria.merchant.ui.components

class CandidateListContentType(private val contentType: (Any?) -> Any?, private val items: List<*>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
