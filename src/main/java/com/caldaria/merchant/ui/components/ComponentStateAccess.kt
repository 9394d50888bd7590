package com.caldaria.merchant.ui.components

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Reads and writes of the remembered states that the components' action and handler classes share.

internal fun <T> readLevel(state: State<T>): T = state.value
internal fun <T> readSelection(state: State<T>): T = state.value
internal fun <T> readSelected(state: State<T>): T = state.value
internal fun <T> readName(state: State<T>): T = state.value
internal fun <T> readQuery(state: State<T>): T = state.value
internal fun <T> readUnit(state: State<T>): T = state.value
internal fun <T> readVipLevel(state: State<T>): T = state.value
internal fun <T> readShowUnitDropdown(state: State<T>): T = state.value
internal fun <T> readPrice(state: State<T>): T = state.value
internal fun <T> readPhone(state: State<T>): T = state.value
internal fun <T> readIdCardNumber(state: State<T>): T = state.value
internal fun <T> readAddress(state: State<T>): T = state.value
internal fun <T> readVipSettings(state: State<T>): T = state.value
internal fun <T> readStock(state: State<T>): T = state.value
internal fun <T> readCategory(state: State<T>): T = state.value
internal fun <T> getDeliveryPhotoUri(state: State<T>): T = state.value
internal fun <T> quantityInputOf(state: State<T>): T = state.value
internal fun <T> lastQuantityOf(state: State<T>): T = state.value
internal fun <T> productSelectionSearchQuery(state: State<T>): T = state.value
internal fun <T> productSelectionSelectedTabIndex(state: State<T>): T = state.value
internal fun <T> productSelectionSelectedProduct(state: State<T>): T = state.value
internal fun <T> productSelectionQuantity(state: State<T>): T = state.value
internal fun <T> productSelectionPrice(state: State<T>): T = state.value

internal fun <T> writeLevel(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeSelection(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setDeliveryLoading(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setDeliveryPhotoUri(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeName(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setProductSelectionSearchQuery(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeVipLevel(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeShowUnitDropdown(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeShowLimitDialog(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writePrice(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writePhone(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeIdCardNumber(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeAddress(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeLimitMessage(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setSelectedTabIndex(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setQuantityInput(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setQuantityFocused(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setPriceInput(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setPriceFocused(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setAddProductDialogStock(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setAddProductDialogShowDropdown(state: MutableState<T>, value: T) { state.value = value }
