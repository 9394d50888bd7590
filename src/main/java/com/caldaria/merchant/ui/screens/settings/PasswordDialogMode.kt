package com.caldaria.merchant.ui.screens.settings

private enum class PasswordDialogMode {
    CHANGE,
    RESET
}
