/*
 * Marks which of two modes the password dialog is in: CHANGE or RESET.
 */
package com.caldaria.merchant.ui.screens.settings

internal enum class PasswordDialogMode {
    CHANGE,
    RESET
}
