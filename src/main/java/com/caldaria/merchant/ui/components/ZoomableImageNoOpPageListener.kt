/*
 * Page callback that ignores the page index and does nothing.
 */
package com.caldaria.merchant.ui.components

internal val zoomableImageNoOpPageListener: (Int) -> Unit = {}
