/*
 * A click callback that passes true to setSelectAll and an empty set to setSelectedKeys, so keys
 * picked one by one are dropped when select-all is chosen.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class SelectAllProducts(
    private val selectAll: MutableState<Boolean>,
    private val selectedKeys: MutableState<Set<String>>
) : Function0<Unit> {
    override fun invoke() {
        setSelectAll(selectAll,true)
        setSelectedKeys(selectedKeys, emptySet())
    }
}
