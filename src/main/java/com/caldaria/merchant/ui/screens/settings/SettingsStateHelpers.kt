/*
 * Gives the settings screens one named function per state holder, each doing nothing but a single
 * read or write of that holder's value, plus two functions that reset and open the password
 * dialog. The helpers keep no state of their own: every holder is created and remembered by the
 * calling screen. A write here reaches Compose exactly like a direct write, so readers of the
 * holder recompose. openDialog relies on resetDialogState and runs in a fixed order: clear every
 * field, set the mode, then show the dialog.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State

// Plain reads and writes of the settings screens' state holders, named as their callers name them.

internal fun <T> setPasswordError(state: MutableState<T>, value: T) { state.value = value }
/**
 * Each generic setter accepts any MutableState, so only the name ties a helper to its field;
 * passing the wrong holder still compiles.
 */
internal fun <T> setDialogMode(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setResetCode(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setCurrentPassword(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setNewPassword(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setConfirmPassword(state: MutableState<T>, value: T) { state.value = value }
/**
 * Unlike its neighbours, this setter is fixed to String holders.
 */
internal fun setPassword(state: MutableState<String>, value: String) { state.value = value }
internal fun <T> setIsSendingResetCode(state: MutableState<T>, value: T) { state.value = value }
/**
 * Int counters use MutableIntState and intValue, which avoids boxing the number on every write.
 */
internal fun setResetCodeCountdown(state: MutableIntState, value: Int) { state.intValue = value }
internal fun <T> setShowDialog(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setShowSetPasswordDialog(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setShowUnbindDialog(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setShowReset(state: MutableState<T>, value: T) { state.value = value }
/**
 * Getters take the read-only State type, so both mutable and derived holders can be passed.
 */
internal fun <T> getIsSendingResetCode(state: State<T>): T = state.value
internal fun getResetCodeCountdown(state: MutableIntState): Int = state.intValue
internal fun <T> getPassword(state: State<T>): T = state.value
internal fun <T> getConfirmPassword(state: State<T>): T = state.value

/**
 * The same two writes exist twice, as plain functions taking the holder and below as extensions on
 * it, so callers may use either form.
 */
internal fun <T> setDesktopLoginError(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setPendingDesktopLogin(state: MutableState<T>, value: T) { state.value = value }
/**
 * Without a distinct JVM name, this extension and the plain function above compile to the same
 * static signature taking (MutableState, Object) and clash.
 */
@JvmName("setDesktopLoginErrorOn")
internal fun <T> MutableState<T>.setDesktopLoginError(value: T) { this.value = value }
@JvmName("setPendingDesktopLoginOn")
internal fun <T> MutableState<T>.setPendingDesktopLogin(value: T) { this.value = value }
internal fun MutableState<Boolean>.setIsConfirmingDesktopLogin(value: Boolean) { this.value = value }
/**
 * A function rather than a property, so callers write holder.isConfirmingDesktopLogin().
 */
internal fun MutableState<Boolean>.isConfirmingDesktopLogin(): Boolean = value
internal fun MutableState<Boolean>.setIsJoiningShop(value: Boolean) { this.value = value }
internal fun MutableState<Boolean>.setShowJoinShopDialog(value: Boolean) { this.value = value }
internal fun MutableState<Boolean>.setShowShopSwitcher(value: Boolean) { this.value = value }
internal fun <T> setMembershipPendingRemoval(state: MutableState<T>, value: T) { state.value = value }

/**
 * Accessors for an audit log view: the log list, the action filter, the search query and the id of
 * the expanded row.
 */
internal fun <T> readAuditLogs(state: State<T>): T = state.value
internal fun <T> readActionFilter(state: State<T>): T = state.value
internal fun <T> writeActionFilter(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> readQuery(state: State<T>): T = state.value
internal fun <T> writeQuery(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> readExpandedId(state: State<T>): T = state.value
internal fun <T> writeExpandedId(state: MutableState<T>, value: T) { state.value = value }

/**
 * Accessors for a restore flow: a confirm holder, an error, the restoring and loading flags and
 * the item list.
 */
internal fun <T> setConfirm(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setError(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> setRestoring(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> isRestoring(state: State<T>): T = state.value
internal fun <T> isLoading(state: State<T>): T = state.value
internal fun <T> allItemsOf(state: State<T>): T = state.value
internal fun <T> errorOf(state: State<T>): T = state.value

/**
 * Filter read and write, plus the repairing flag.
 */
internal fun <T> currentFilter(state: State<T>): T = state.value
internal fun <T> setFilter(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> isRepairing(state: State<T>): T = state.value

/**
 * Update check and download accessors; progress sits in an Int holder, while byte counts use Long
 * holders so sizes beyond the Int range fit.
 */
internal fun <T> readIsChecking(state: State<T>): T = state.value
internal fun <T> readIsDownloading(state: State<T>): T = state.value
internal fun readDownloadProgress(state: MutableIntState): Int = state.intValue
internal fun writeDownloadProgress(state: MutableIntState, value: Int) { state.intValue = value }
internal fun writeDownloadedBytes(state: MutableLongState, value: Long) { state.longValue = value }
internal fun writeTotalBytes(state: MutableLongState, value: Long) { state.longValue = value }
internal fun <T> writeDownloadSpeed(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeShowUpdateDialog(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeShowIntroDialog(state: MutableState<T>, value: T) { state.value = value }
internal fun <T> writeShowPrivacyPolicyDialog(state: MutableState<T>, value: T) { state.value = value }

/** Clears what the password dialog holds, so it opens empty next time. */
internal fun resetDialogState(
    currentPassword: MutableState<String>,
    newPassword: MutableState<String>,
    confirmPassword: MutableState<String>,
    resetCode: MutableState<String>,
    passwordError: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
    isSendingResetCode: MutableState<Boolean>,
) {
    // Strings go back to empty and both busy flags to false, so a dialog closed mid-submit or
    // mid-send does not reopen still marked as submitting or sending.
    currentPassword.value = ""
    newPassword.value = ""
    confirmPassword.value = ""
    resetCode.value = ""
    passwordError.value = ""
    isSubmitting.value = false
    isSendingResetCode.value = false
}

/** Opens the password dialog in the given mode with empty fields. */
internal fun openDialog(
    dialogMode: MutableState<PasswordDialogMode>,
    currentPassword: MutableState<String>,
    newPassword: MutableState<String>,
    confirmPassword: MutableState<String>,
    resetCode: MutableState<String>,
    passwordError: MutableState<String>,
    isSubmitting: MutableState<Boolean>,
    isSendingResetCode: MutableState<Boolean>,
    showDialog: MutableState<Boolean>,
    mode: PasswordDialogMode,
) {
    // Clearing comes before the mode and the visibility flag, so the dialog's first frame already
    // has empty fields and the new mode; showDialog is written last for that reason.
    resetDialogState(currentPassword, newPassword, confirmPassword, resetCode, passwordError, isSubmitting, isSendingResetCode)
    dialogMode.value = mode
    showDialog.value = true
}
