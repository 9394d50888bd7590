/*
 * Detaches the given observer from the owner's lifecycle on dispose. It serves as a
 * DisposableEffect result, used when the effect leaves composition or restarts.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

private class ObserverDisposable(
	private val lifecycleOwner: LifecycleOwner,
	private val observer : LifecycleEventObserver
) : DisposableEffectResult {
	override fun dispose() {
		lifecycleOwner.lifecycle.removeObserver(observer)
	}

}
