/*
 * Lays out the order details of a payment dialog as a column of label and value rows, from plan
 * name and service period through prices to the amount due. Every amount arrives precomputed; this
 * code only formats it with formatPrice behind a ¥ sign and hides rows that do not apply. The
 * optional rows depend on a real discount, a positive quote credit, an annual average and a
 * non-blank quote rule.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.SubscriptionPlan
import com.caldaria.merchant.data.model.SubscriptionQuote

@Composable
internal fun PaymentDialogPriceSummary(
    plan: SubscriptionPlan,
    durationText: String,
    originalPrice: Double,
    discountedPrice: Double,
    directSaving: Double,
    listedPrice: Double,
    quote: SubscriptionQuote?,
    payablePrice: Double,
    annualAverage: Double?
) {
    Column(
        modifier = Modifier.padding(14.dp),
        verticalArrangement = Arrangement.spacedBy(7.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(stringResource(R.string.sub_wechat_order_details), color = SubTextPrimary, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        PriceDetailRow(stringResource(R.string.sub_wechat_plan_name), plan.displayName)
        PriceDetailRow(stringResource(R.string.sub_wechat_service_period), durationText)
        // Original-price and discount rows appear only when originalPrice exceeds discountedPrice;
        // for example, 399 against 299 shows both, with directSaving printed as a negative amount.
        if (originalPrice > discountedPrice) { PriceDetailRow(stringResource(R.string.sub_wechat_original_price), "¥${formatPrice(originalPrice)}"); PriceDetailRow(stringResource(R.string.sub_wechat_plan_discount), "-¥${formatPrice(directSaving)}") }
        PriceDetailRow(stringResource(R.string.sub_wechat_plan_price), "¥${formatPrice(listedPrice)}")
        // A null quote counts as zero credit, so the row is skipped; the !! is reached only after
        // the credit was found above zero.
        if ((quote?.creditAmount ?: 0.0) > 0.0) PriceDetailRow(stringResource(R.string.sub_wechat_upgrade_credit), "-¥${formatPrice(quote!!.creditAmount)}")
        // This is the only row passed highlight = true.
        PriceDetailRow(stringResource(R.string.sub_wechat_amount_due), "¥${formatPrice(payablePrice)}", highlight = true)
        if (annualAverage != null) PriceDetailRow(stringResource(R.string.sub_wechat_annual_average), "¥${formatPrice(annualAverage)}")
        // The divider and rule text are drawn only for a non-blank rule, so a null quote or
        // whitespace-only text adds nothing below the prices.
        quote?.effectiveRule?.takeIf { it.isNotBlank() }?.let { HorizontalDivider(color = SubDivider); Text(it, color = SubTextSecondary, fontSize = 11.sp, lineHeight = 17.sp) }
    }
}
