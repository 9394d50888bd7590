/*
 * Divides a size by three, truncating; for example, 100 gives 33.
 */
package com.caldaria.merchant.ui.screens

internal object DivideByThree : (Int) -> Int {
    override fun invoke(fullWidth: Int) = fullWidth / 3
}
