/*
 * Scrolls a pager one page forward from the given page, animating the move.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.pager.PagerState

private suspend fun animateToNextPage(
    pagerState: PagerState,
    currentPage: Int
) {
    val nextPage = currentPage + 1
    pagerState.animateScrollToPage(nextPage)
}
