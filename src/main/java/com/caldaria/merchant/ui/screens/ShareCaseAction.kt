/*
 * Click handler that passes the stored context and this case to shareAgriServicePdf whenever it is
 * invoked.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context

import com.caldaria.merchant.data.model.AgriServiceCase

internal class ShareCaseAction(
    private val context: Context,
    private val serviceCase: AgriServiceCase
) : () -> Unit {
    override fun invoke() {
        shareAgriServicePdf(context, serviceCase)
    }
}
