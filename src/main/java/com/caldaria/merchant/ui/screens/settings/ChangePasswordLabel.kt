/*
 * Renders the password row's label, choosing its text by whether the account already has a
 * password, in primary text color at 13sp medium weight.
 */
package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors
import com.caldaria.merchant.utils.appString

@Composable
internal fun RowScope.ChangePasswordLabel(
    hasPassword: Boolean,
    colors: AppColors,
) {
    Text(
        if (hasPassword) {
            appString(R.string.profile_change_password)
        } else {
            // Accounts without a password get this other resource instead of the change-password
            // label.
            appString(R.string.auto_l10n_364ecf157a60)
        },
        color = colors.textPrimary,
        fontSize = 13.sp,
        fontWeight = FontWeight.Medium,
    )
}
