/*
 * Integer-divides an index by 12, so indices 0–11 yield 0 and 12–23 yield 1.
 */
package com.caldaria.merchant.ui.screens

private object StaggeredRevealGroup : (Int) -> Int {
    override fun invoke(revealIndex: Int): Int = revealIndex / 12
}
