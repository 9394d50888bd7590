/*
 * Repository change callback that logs and increments a counter, prompting whatever reads the
 * counter to refresh.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class RepositoryObserver(
    private val refreshTrigger: MutableState<Int>
) : Function0<Unit> {
    override fun invoke() {
        println("ProductListScreen: 收到ProductRepository数据变化通知，刷新列表")
        refreshTrigger.value = refreshTrigger.value + 1
    }
}
