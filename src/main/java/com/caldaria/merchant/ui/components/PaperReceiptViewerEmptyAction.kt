/*
 * A no-op callback: invoking it does nothing.
 */
package com.caldaria.merchant.ui.components

private class PaperReceiptViewerEmptyAction : () -> Unit {
    override fun invoke() {
    }
}
