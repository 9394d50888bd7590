/*
 * Adapts a MutableIntState into an (Int) -> Unit setter for the current pair index.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableIntState

internal class PairIndexUpdater(
    private val pairIndexDelegate: MutableIntState
) : (Int) -> Unit {
    override fun invoke(index: Int) {
        pairIndexDelegate.intValue = index
    }
}
