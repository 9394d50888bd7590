/*
 * Adapts a per-item key function into a lookup by index; an out-of-range index throws.
 */
package com.caldaria.merchant.ui.components

class CandidateListKey(private val key: (Any?) -> Any?, private val items: List<*>) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        return key(items[index])
    }
}
