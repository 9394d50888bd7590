package com.caldaria.merchant.ui.util

/**
 * The HTML layout a paper format prints with: the full colour order sheet, the dot-matrix form
 * or the narrow system receipt.
 */
enum class PrintTemplateKind {
    STANDARD,
    DOT_MATRIX,
    SYSTEM_RECEIPT
}
