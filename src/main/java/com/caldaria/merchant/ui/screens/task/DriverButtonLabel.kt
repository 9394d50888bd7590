/*
 * Renders the text inside a row-scoped button label. It picks one of two string resources based
 * only on the captured driver list.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.ShopMember
import com.caldaria.merchant.utils.appString

private class DriverButtonLabel(private val drivers: List<ShopMember>) : Function3<RowScope, Composer, Int, Unit> {
    @Composable
    override fun invoke(rowScope: RowScope, composer: Composer, changed: Int) {
        // An empty list selects the first resource. Any non-empty list, even one with a single
        // driver, selects the second.
        Text(
            text = if (drivers.isEmpty()) appString(R.string.auto_l10n_31a98593f16d) else appString(
                R.string.auto_l10n_1aad39c63a0e,
            ),
        )
    }
}
