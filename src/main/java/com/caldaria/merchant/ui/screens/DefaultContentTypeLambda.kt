/*
 * Supplies a content type of null for any item passed in.
 */
package com.caldaria.merchant.ui.screens

private class DefaultContentTypeLambda : Function1<Any?, Any?> {
    override fun invoke(item: Any?): Any? = null
}
