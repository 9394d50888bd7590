/*
 * Accepts any item and returns null whatever is passed.
 */
package com.caldaria.merchant.ui.screens.erp

/** 列表项不区分内容类型 */
object FlowListNoContentType : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
