/*
 * Validates the shop setup form when invoked and, if every required field has text, builds one
 * address string and calls createShop on the view model. The checks run in a fixed order and stop
 * at the first failure, showing one short toast from a string resource, and nothing is sent in
 * that case. Each field is read through its getter on the held state, so the values used are those
 * current at the moment of the call.
 */
package com.caldaria.merchant.auth.ui

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal class ShopSubmitAction internal constructor(
    private val context: Context,
    private val viewModel: ShopSetupViewModel,
    private val realNameDelegate: MutableState<String>,
    private val shopNameDelegate: MutableState<String>,
    private val phoneDelegate: MutableState<String>,
    private val provinceDelegate: MutableState<String>,
    private val countyDelegate: MutableState<String>,
    private val streetDelegate: MutableState<String>,
    private val cityDelegate: MutableState<String>,
    private val townshipDelegate: MutableState<String>
) : Function0<Unit> {
    override fun invoke() {
        // isBlank also rejects input made only of whitespace, so a field holding just spaces fails
        // here.
        if (getRealName(realNameDelegate).isBlank()) {
            Toast.makeText(
                context,
                appString(R.string.auto_l10n_40cf7306245a),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        if (getShopName(shopNameDelegate).isBlank()) {
            Toast.makeText(
                context,
                appString(R.string.shop_name_hint),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        if (getPhone(phoneDelegate).isBlank()) {
            Toast.makeText(
                context,
                appString(R.string.auto_l10n_5ecce3336313),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // Province and county share one check and one message; city and township are never checked
        // and may be blank.
        if (
            getProvince(provinceDelegate).isBlank() ||
            getCounty(countyDelegate).isBlank()
        ) {
            Toast.makeText(
                context,
                appString(R.string.auto_l10n_b06ca41eaf62),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        if (getStreet(streetDelegate).isBlank()) {
            Toast.makeText(
                context,
                appString(R.string.auto_l10n_9423123340c8),
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // Concatenates the non-blank address parts without a separator
        val formattedAddress = listOf(
            getProvince(provinceDelegate).ifBlank { null },
            getCity(cityDelegate).ifBlank { null },
            getCounty(countyDelegate).ifBlank { null },
            getTownship(townshipDelegate).ifBlank { null },
            getStreet(streetDelegate).ifBlank { null }
        ).filterNotNull().joinToString("")
        // Example: province "A", city blank, county "C", township blank and street "D" give the
        // address "ACD"; parts holding only whitespace count as blank and are dropped.
        viewModel.createShop(
            shopName = getShopName(shopNameDelegate),
            realName = getRealName(realNameDelegate),
            phone = getPhone(phoneDelegate),
            address = formattedAddress
        )
    }
}
