package com.caldaria.merchant.ui.screens.settings

private enum class PrinterFamily {
    LASER,
    DOT_MATRIX,
    SYSTEM_RECEIPT,
    BLUETOOTH
}
