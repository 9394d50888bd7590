package com.caldaria.merchant.ui.screens.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

/**
 * Swaps the confirm text for a spinner while isSubmitting is true, so an in-flight submit is
 * visible.
 */
@Composable
private fun RowScope.SubmitButtonLabel(
    isSubmitting: MutableState<Boolean>,
) {
    if (isSubmitting.value) {
        CircularProgressIndicator(
            modifier = Modifier.size(16.dp),
            color = Color.White,
            strokeWidth = 2.dp,
        )
    } else {
        Text(appString(R.string.confirm), fontSize = 14.sp, fontWeight = FontWeight.Medium)
    }
}
