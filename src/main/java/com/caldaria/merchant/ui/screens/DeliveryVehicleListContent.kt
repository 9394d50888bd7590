/*
 * Builds the item rows of a lazy list from the current vehicle list, with one bordered card per
 * vehicle. The card body is handed to DeliveryVehicleCardContent together with the editing and
 * deleting states this class holds, so the caller owns those states.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.data.model.DeliveryVehicle
import com.caldaria.merchant.ui.theme.AppColors

internal class DeliveryVehicleListContent(
    private val vehicles: State<List<DeliveryVehicle>>,
    private val colors: AppColors,
    private val editing: MutableState<DeliveryVehicle?>,
    private val deleting: MutableState<DeliveryVehicle?>
) : Function1<LazyListScope, Unit> {
    override fun invoke(lazyColumn: LazyListScope) {
        // Reading the state once keeps count, key and item lookups on the same list snapshot.
        val list = vehicles.value
        // Keys are vehicle ids, so ids must be unique, because a lazy list throws on duplicate
        // keys.
        lazyColumn.items(
            count = list.size,
            key = { index -> list[index].id }
        ) { index ->
            val vehicle = list[index]
            // The default vehicle's border is primary at 32% alpha, and every other vehicle's
            // border is divider at 70%.
            Card(
                shape = RoundedCornerShape(18.dp),
                colors = CardDefaults.cardColors(containerColor = colors.cardBackground),
                border = BorderStroke(
                    1.dp,
                    if (vehicle.isDefault) colors.primary.copy(alpha = 0.32f) else colors.divider.copy(alpha = 0.7f)
                )
            ) {
                DeliveryVehicleCardContent(
                    vehicle = vehicle,
                    colors = colors,
                    editing = editing,
                    deleting = deleting
                )
            }
        }
    }
}
