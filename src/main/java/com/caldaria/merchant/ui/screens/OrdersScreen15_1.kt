/*
 * Builds the weight summary card for the selected orders as one Column. From top to bottom it
 * shows a title, a description filled with the selection count, a large weight figure with its
 * unit, a status strip, and a row of two equal-width buttons. The showRemainingWeight flag drives
 * three places at once: the extra text in the description, the strip's background and the strip's
 * content. weight and unit are plain values fixed when the object is built, so a changed weight
 * only shows through a new instance. The state objects are handed on to the button click handlers,
 * which read and write them.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R

/** Shows the total weight of the selected orders with actions to recalculate it or open the weight dialog. */
internal class OrdersScreen15_1(
    private val selectedOrders: MutableState<Set<String>>,
    private val showRemainingWeight: MutableState<Boolean>,
    private val weight: Double,
    private val unit: String,
    private val calculatedWeight: MutableState<Pair<Double, String>>,
    private val showWeightDialog: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // These locals copy the constructor properties under the same names, so the composable
        // body reads fixed local references.
        val selectedOrders = selectedOrders
        val showRemainingWeight = showRemainingWeight
        val weight = weight
        val unit = unit
        val calculatedWeight = calculatedWeight
        val showWeightDialog = showWeightDialog
        Column(Modifier.padding(24.dp), Arrangement.Top, Alignment.Start) {
            Text(
                text = stringResource(R.string.orders_total_weight),
                color = Color(0xFF1E293B),
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            )
            Spacer(Modifier.height(16.dp))
            // os_weight_desc takes two format arguments: the number of selected order IDs, then
            // either the remaining-weight phrase or an empty string when the flag is off, which
            // drops that phrase.
            Text(
                text =
                    stringResource(
                        R.string.os_weight_desc,
                        selectedOrders.value.size,
                        if (showRemainingWeight.value) {
                            stringResource(R.string.os_remaining_weight)
                        } else {
                            ""
                        },
                    ),
                color = Color(0xFF475569),
                fontSize = 14.sp,
            )
            Spacer(Modifier.height(20.dp))
            Row(Modifier, Arrangement.Start, Alignment.Bottom) {
                // The weight is rounded to two decimals in the default locale, so 3.14159 shows as
                // 3.14 and the decimal separator follows the device's settings.
                Text(
                    text = String.format("%.2f", weight),
                    color = Color(0xFF14B8A6),
                    fontSize = 42.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = (-1).sp,
                )
                Spacer(Modifier.width(8.dp))
                Text(
                    text = unit.uppercase(),
                    modifier = Modifier.padding(bottom = 6.dp),
                    color = Color(0xFF0D9490),
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(12.dp))
            // The strip switches between two fixed tints on the same flag that picks its content,
            // so the color and the text stay in step.
            Surface(
                modifier = Modifier,
                shape = RoundedCornerShape(8.dp),
                color =
                    if (showRemainingWeight.value) {
                        Color(0xFFFEF3C7)
                    } else {
                        Color(0xFFD1FAE5)
                    },
                content = { OrdersScreen15_1_1_2(showRemainingWeight)() },
            )
            Spacer(Modifier.height(28.dp))
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(12.dp), Alignment.Top) {
                // remember has no keys, so this handler is created once and keeps the three state
                // objects it received on first composition, even if later recompositions pass
                // different ones.
                val calculateWeight2: OrdersScreen15_1_1_3_1_1 =
                    remember {
                        OrdersScreen15_1_1_3_1_1(showRemainingWeight, selectedOrders, calculatedWeight)
                    }

                // Positional arguments run onClick, modifier, enabled, shape, colors, elevation
                // (null) and border. weight(1f) on both buttons splits the row width evenly after
                // the 12dp gap.
                OutlinedButton(calculateWeight2, Modifier.weight(1f),
                    true, RoundedCornerShape(14.dp),
                    ButtonDefaults
                        .outlinedButtonColors(
                            contentColor = Color(0xFF14B8A6),
                        ), null, BorderStroke(1.5.dp, Color(0xFF14B8A6)),
                    content = { OrdersScreen15_1_1_3_2(showRemainingWeight)(this) },
                )
                // This handler is also remembered without keys, so it stays bound to the first
                // showWeightDialog state.
                val showAdjustWeightDialog: OrdersScreen15_1_1_3_3_1 =
                    remember {
                        OrdersScreen15_1_1_3_3_1(showWeightDialog)
                    }

                // The label comes from a shared precomputed lambda instead of one built here, and
                // it does not depend on any state.
                Button(showAdjustWeightDialog, Modifier.weight(1f),
                    true, RoundedCornerShape(14.dp),
                    ButtonDefaults
                        .buttonColors(
                            containerColor = Color(0xFF14B8A6),
                        ),
                    content = ComposableSingletonsOrdersScreen.lambda4,
                )
            }
        }
    }
}
