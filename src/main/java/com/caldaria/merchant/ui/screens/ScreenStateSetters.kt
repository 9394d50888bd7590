package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState

// Reads and writes of the remembered states that the screens' action and handler classes share.

internal fun <T> setSearchQuery(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeSearchQuery(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setSelectedSeedSubcategory(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setSelectAll(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> getSelectAll(state: MutableState<T>): T = state.value
internal fun <T> selectAllOf(state: MutableState<T>): T = state.value
internal fun <T> setSelectedKeys(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> selectedKeysOf(state: MutableState<T>): T = state.value
internal fun <T> setShowQuickAdd(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> MutableState<T>.setCreating(value: T) { this.value = value }
internal fun <T> writeCreatingBackup(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeDialogMessage(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeShowDialog(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> getImageUri(state: MutableState<T>): T = state.value
internal fun <T> setRecognizing(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setRecognitionError(state: MutableState<T>, value: T) { state.value = value }
