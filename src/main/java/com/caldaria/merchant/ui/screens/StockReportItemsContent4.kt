/*
 * Draws one stock movement card: invoke reads the StockRecord at a list index and lays it out as a
 * rounded card with three rows. The product name comes from productMap, keyed by the record's
 * productId. The record's type picks one accent colour, which the dot, the badge and the signed
 * unit count all share. The lower rows show the stock change and reason, then who made the update
 * and a short date.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.model.StockRecord
import com.caldaria.merchant.ui.theme.AppColors

internal class StockReportItemsContent4(
  private val items: List<StockRecord>,
  private val colors: AppColors,
  private val productMap: Map<String, Product>,
) {
  @Composable
  public operator fun invoke(scope: LazyItemScope, index: Int) {
    // The index must lie within items, otherwise this lookup throws before anything is drawn.
    val record = items[index]
      Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = colors.cardBackground)
                    ) {
                        Column(modifier = Modifier.padding(14.dp)) {
                            Row(
                                modifier = Modifier.fillMaxWidth(),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                // A productId missing from productMap yields null here, and the
                                // title then falls back to the text Product.
                                val product = productMap[record.productId]
                                // Only the exact string In gets green; Out, null or any other
                                // value gets orange, so a record typed Adjust would show an orange
                                // dot and badge.
                                val typeColor = if (record.type == "In") colors.greenAccent else colors.orangeAccent
                                Box(
                                    modifier = Modifier
                                        .size(8.dp)
                                        .clip(CircleShape)
                                        .background(typeColor)
                                )
                                Spacer(modifier = Modifier.width(8.dp))
                                // weight(1f) lets the name take all the space left after the dot
                                // and badge, which pushes the badge to the right edge.
                                Text(
                                    text = product?.name ?: "Product",
                        style = MaterialTheme.typography.bodyMedium,
                        fontWeight = FontWeight.SemiBold,
                        color = colors.heading,
                        modifier = Modifier.weight(1f)
                    )
                    // The badge background is the same accent at 10% opacity, so badge and label
                    // share one hue.
                    Box(
                        modifier = Modifier
                            .background(
                                typeColor.copy(alpha = 0.1f),
                                RoundedCornerShape(6.dp)
                            )
                            .padding(horizontal = 8.dp, vertical = 4.dp)
                    ) {
                        // A null type shows an empty badge while the dot stays orange.
                        Text(
                            text = record.type ?: "",
                            style = MaterialTheme.typography.labelSmall,
                            fontWeight = FontWeight.Bold,
                            color = typeColor
                        )
                    }
                }
                Spacer(modifier = Modifier.height(6.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    Column {
                        // For example, previousStock 12 and newStock 7 render as Stock: 12 -> 7.
                        Text("Stock: ${record.previousStock} -> ${record.newStock}", color = colors.bodyText, fontSize = 11.sp)
                        Text("Reason: ${record.reason}", color = colors.secondaryText, fontSize = 10.sp)
                    }
                    // The sign rule differs from the colour rule: only Out gets a minus, so null
                    // or any other type shows a plus, e.g. type null with 5 units renders +5 in
                    // orange.
                    Text(
                        "${if (record.type == "Out") "-" else "+"}${record.unitsMoved}",
                        color = colors.let { if (record.type == "In") it.greenAccent else it.orangeAccent },
                        fontWeight = FontWeight.Bold,
                        fontSize = 14.sp
                    )
                }
                Spacer(modifier = Modifier.height(4.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween
                ) {
                    // A null updatedBy leaves just By: with nothing after it.
                    Text(
                        "By: ${record.updatedBy ?: ""}",
                        color = colors.secondaryText,
                        fontSize = 10.sp
                    )
                    // The date text is whatever DateUtils.formatShortDate returns for createdAt.
                    Text(
                        DateUtils.formatShortDate(record.createdAt),
                        color = colors.secondaryText,
                        fontSize = 10.sp
                    )
                }
            }
}
  }
}
