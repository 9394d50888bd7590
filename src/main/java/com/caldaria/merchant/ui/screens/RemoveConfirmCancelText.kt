/*
 * Renders the cancel label of the remove confirmation as text in the secondary text color. It uses
 * a RowScope receiver so it can be placed as a button's row content.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.theme.AppColors

internal class RemoveConfirmCancelText(
    private val colors: AppColors,
) {
    @Composable
    operator fun RowScope.invoke() {
        // The label comes from a string resource, so it follows the app's current language.
        Text(
                            text = stringResource(R.string.staff_cancel),
                            color = colors.textSecondary,
                        )
    }

}
