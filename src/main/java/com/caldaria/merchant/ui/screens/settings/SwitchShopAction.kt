/*
 * Switches the active shop through the repository, holding the target shop id in switchingShopId
 * while the call runs. On success it closes the shop switcher, shows a toast with the new shop's
 * name and recreates the hosting activity; on failure it shows a long toast with the error.
 */
package com.caldaria.merchant.ui.screens.settings

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.auth.data.AuthRepository
import com.caldaria.merchant.data.model.ShopMembership

internal class SwitchShopAction(
    private val membership: ShopMembership,
    private val authRepository: AuthRepository,
    private val switchingShopId: MutableState<String?>,
    private val context: Context,
    private val showShopSwitcher: MutableState<Boolean>,
) {
    suspend fun run() {
        switchingShopId.value = membership.shop.id
        authRepository.switchShop(membership.shop.id)
            .onSuccess { result ->
                switchingShopId.value = null
                showShopSwitcher.value = false
                Toast.makeText(
                    context,
                    context.getString(R.string.shop_switch_success, result.shop.name),
                    Toast.LENGTH_SHORT
                ).show()
                // Recreation happens only when an activity is found from the context; by this
                // point the busy id and the switcher flag have already been reset.
                context.findActivity()?.recreate()
            }
            .onFailure { e ->
                switchingShopId.value = null
                Toast.makeText(
                    context,
                    context.getString(R.string.shop_switch_failed, e.message ?: ""),
                    Toast.LENGTH_LONG
                ).show()
            }
    }
}
