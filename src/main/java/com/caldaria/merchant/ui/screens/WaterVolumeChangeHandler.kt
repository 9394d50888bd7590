/*
 * Copies each edited water-volume string directly into the shared water-volume state, unchanged.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

private class WaterVolumeChangeHandler(
    private val waterVolume: MutableState<String>
) : (String) -> Unit {
    override fun invoke(value: String) {
        waterVolume.value = value
    }
}
