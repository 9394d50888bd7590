/*
 * Spacing choice for paper profiles; defaultPaperProfile picks COMPACT or STANDARD.
 */
package com.caldaria.merchant.ui.util

enum class PrintDensity {
    COMPACT,
    STANDARD,
    COMFORTABLE
}
