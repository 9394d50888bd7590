package com.caldaria.merchant.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Reads and writes of the remembered states that the screens' action and handler classes share.

internal fun <T> readCreatingBackup(state: State<T>): T = state.value
internal fun <T> getDragDistance(state: State<T>): T = state.value
internal fun <T> getDisplayWarehouses(state: State<T>): T = state.value
internal fun <T> getWarehouses(state: State<T>): T = state.value

internal fun <T> setSelectedCategory(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setSelectedPesticideSubcategory(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setSelectedSeedSubcategory(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setLargeImageLayout(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setShowRecordEditor(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setDraggingId(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setDragDistance(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setDisplayWarehouses(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setBusy(state: MutableState<T>, value: T) { state.value = value }
