/*
 * Zero-argument callable that holds a coroutine scope, a context and the loading, devices and
 * error states. Each time it is invoked, it passes them all to loadDevices, so a load can be
 * handed to any code that expects a plain () -> Unit.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context

import androidx.compose.runtime.MutableState

import com.caldaria.merchant.data.api.DeviceSessionItem

import kotlinx.coroutines.CoroutineScope

internal class LoadDevicesAction(
    private val scope: CoroutineScope,
    private val loading: MutableState<Boolean>,
    private val context: Context,
    private val devices: MutableState<List<DeviceSessionItem>>,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        loadDevices(scope, loading, context, devices, error)
    }
}
