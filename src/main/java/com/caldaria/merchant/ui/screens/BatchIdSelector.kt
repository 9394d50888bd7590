/*
 * Maps a purchase batch to its id, for use as a key selector.
 */
package com.caldaria.merchant.ui.screens

import com.caldaria.merchant.data.model.PurchaseBatch

internal object BatchIdSelector : Function1<PurchaseBatch, String> {
    override fun invoke(it: PurchaseBatch): String = it.id
}
