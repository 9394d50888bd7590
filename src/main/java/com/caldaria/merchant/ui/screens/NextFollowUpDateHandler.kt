/*
 * Stores the picked follow-up time in milliseconds; because the state is nullable, passing null
 * clears the date.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

internal class NextFollowUpDateHandler(
    private val nextFollowUpAt: MutableState<Long?>
) : (Long?) -> Unit {
    override fun invoke(l: Long?) {
        nextFollowUpAt.value = l
    }
}
