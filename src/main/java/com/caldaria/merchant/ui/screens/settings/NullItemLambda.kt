package com.caldaria.merchant.ui.screens.settings

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

// Default content type for lazy list items: none.
object NullItemLambda : Lambda<Any?>(1), Function1<Any?, Any?> {
    /**
     * Returns null for every item, so all items share one content type.
     */
    override fun invoke(item: Any?): Any? {
        return null
    }
}
