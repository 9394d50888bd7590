/*
 * Runs when the user confirms the location prompt. It hides the confirmation dialog, then passes
 * every shared location and address state to resolveLocationThenCapture. The class only forwards
 * state: locating, coordinates, coordinate type, accuracy, address, source and notice are handed
 * over for that function to use. The confirmation flag is passed too.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal class FieldCameraButtonConfirmLocationAction(
    private val showLocationConfirmation: MutableState<Boolean>,
    private val context: Context,
    private val scope: CoroutineScope,
    private val locating: MutableState<Boolean>,
    private val showLocationDisabled: MutableState<Boolean>,
    private val fallbackAddress: String,
    private val latitude: MutableState<Double?>,
    private val longitude: MutableState<Double?>,
    private val coordinateType: MutableState<String>,
    private val locationAccuracy: MutableState<Float?>,
    private val address: MutableState<String>,
    private val addressSource: MutableState<String>,
    private val locationNotice: MutableState<String>
) : () -> Unit {
    override fun invoke() {
        // Cleared before the call, so any value resolveLocationThenCapture later writes to the
        // same flag takes effect.
        showLocationConfirmation.value = false
        resolveLocationThenCapture(
            context = context,
            scope = scope,
            locating = locating,
            showLocationDisabled = showLocationDisabled,
            fallbackAddress = fallbackAddress,
            latitude = latitude,
            longitude = longitude,
            coordinateType = coordinateType,
            locationAccuracy = locationAccuracy,
            address = address,
            addressSource = addressSource,
            locationNotice = locationNotice,
            showLocationConfirmation = showLocationConfirmation
        )
    }
}
