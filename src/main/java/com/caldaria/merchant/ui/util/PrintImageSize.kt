/*
 * Three named size steps for images placed on a printout.
 */
package com.caldaria.merchant.ui.util

enum class PrintImageSize {
    SMALL,
    MEDIUM,
    LARGE
}
