/*
 * Animates the pager back to the page just before currentPage.
 */
package com.caldaria.merchant.ui.components

internal suspend fun androidx.compose.foundation.pager.PagerState.scrollToPreviousPage(
    currentPage: Int
) {
    animateScrollToPage(currentPage - 1)
}
