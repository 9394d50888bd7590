package com.caldaria.merchant.ui.screens.settings

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

// Maps a lazy list index to the content type of the item at that index.
class ItemContentTypeLambda(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>,
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // An index outside items throws. It must index the same list the items came from.
        return contentType(items.get(index))
    }
}
