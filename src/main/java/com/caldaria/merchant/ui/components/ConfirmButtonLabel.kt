/*
 * Supplies the content lambda for a confirm button: one bold white Text whose wording depends on
 * whether editing is allowed.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

/**
 * canEdit selects one of two string resources, and that choice is captured when this lambda is
 * created.
 */
internal fun ConfirmButtonLabel(canEdit: Boolean): @Composable RowScope.() -> Unit = {
        Text(
            if (canEdit) appString(R.string.auto_l10n_bb79ec7c152f) else appString(R.string.auto_l10n_cb63c62e50f8), color = Color.White,
            fontWeight = FontWeight.Bold
        )
    }
