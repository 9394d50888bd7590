/*
 * Every helper here only reads or writes `value` on the Compose `State` passed to it, so each call
 * has exactly the effect of touching `state.value` directly. A read made during composition
 * subscribes the reading scope to that state, and a write schedules recomposition of every scope
 * that read it. Getters take a plain `State`, so they accept both `State` and `MutableState`.
 * Setters need a `MutableState`. Some pairs, such as `setSearchQuery` and `writeSearchQuery`, do
 * the same thing under two names.
 */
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
internal fun <T> setSearchQuery(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeSearchQuery(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setSelectAll(state: MutableState<T>, value: T) { state.value = value }
/**
 * `getSelectAll` and `selectAllOf` return the same value. Unlike the getters above, both require a
 * `MutableState`.
 */
internal fun <T> getSelectAll(state: MutableState<T>): T = state.value
internal fun <T> selectAllOf(state: MutableState<T>): T = state.value
internal fun <T> setSelectedKeys(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> selectedKeysOf(state: MutableState<T>): T = state.value
internal fun <T> setShowQuickAdd(state: MutableState<T>, value: T) { state.value = value }
/**
 * This is the only helper written as an extension, so it is called as `state.setCreating(v)`
 * rather than with the state as an argument.
 */
internal fun <T> MutableState<T>.setCreating(value: T) { this.value = value }
internal fun <T> writeCreatingBackup(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeDialogMessage(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeShowDialog(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> getImageUri(state: MutableState<T>): T = state.value
internal fun <T> setRecognizing(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setRecognitionError(state: MutableState<T>, value: T) { state.value = value }
