package com.caldaria.merchant.ui.screens.settings

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

// Maps a lazy list index to the key of the item at that index.
class ItemKeyLambda(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An index outside items throws. The index must refer to this same list.
        return key(items.get(index))
    }
}
