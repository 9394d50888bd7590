/*
 * Thin generic wrappers over Compose state: every reader returns value unchanged and every writer
 * assigns the given value with no check or conversion. Because they touch value directly, a read
 * during composition subscribes the caller exactly as a direct read would.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Reads and writes of the remembered states that the product cards' action and handler classes share.

internal fun <T> readManualRegistration(state: State<T>): T = state.value
internal fun <T> readIsReadingImage(state: State<T>): T = state.value
internal fun <T> getInputModeState(state: State<T>): T = state.value
internal fun <T> unitManagerDialogLambda15(state: State<T>): T = state.value
internal fun <T> unitManagerDialogLambda18(state: State<T>): T = state.value
internal fun <T> State<T>.unitManagerInput(): T = value
internal fun <T> State<T>.editingValue(): T = value

/**
 * Writers take the value as T, so the state's own type fixes what may be written; nothing is
 * clamped or validated here.
 */
internal fun <T> setInputWeightState(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setQuantityState(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeManualRegistration(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setInputModeState(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> unitManagerDialogLambda16(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> unitManagerDialogLambda19(state: MutableState<T>, value: T) { state.value = value }

/**
 * Extension forms of the writers, called on the state itself rather than taking it as an argument.
 */
internal fun <T> MutableState<T>.setUnitManagerInput(value: T) { this.value = value }
internal fun <T> MutableState<T>.setShowUnitManager(value: T) { this.value = value }
internal fun <T> MutableState<T>.setExpandedUnit(value: T) { this.value = value }
internal fun <T> MutableState<T>.setEditingValue(value: T) { this.value = value }
