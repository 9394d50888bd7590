/*
 * Names the two sides of a before/after photo comparison.
 */
package com.caldaria.merchant.ui.screens

internal enum class CompareStage {
    BEFORE,
    AFTER
}
