/*
 * Draws the confirm button's icon from editingValue: the add drawable while
 * unitManagerDialogLambda18(editingValue) is null, otherwise the save drawable. Color.Unspecified
 * leaves the drawable's own colors untinted, and the content description is the save string in
 * both cases.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.utils.appString

internal class UnitManagerDialogSaveIcon(private val editingValue: MutableState<String?>) {

    @Composable
    operator fun invoke() {
        Icon(
            painter = hejiPainter(if (unitManagerDialogLambda18(editingValue) == null) R.drawable.heji_utility_add else R.drawable.heji_utility_save),
            contentDescription = appString(R.string.save),
            modifier = Modifier.size(24.dp),
            tint = Color.Unspecified
        )
    }
}
