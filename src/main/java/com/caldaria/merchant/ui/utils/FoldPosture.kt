/*
 * Names the three postures that resolveFoldPosture can return.
 */
package com.caldaria.merchant.ui.utils

enum class FoldPosture {
    NORMAL,
    BOOK,
    TABLETOP
}
