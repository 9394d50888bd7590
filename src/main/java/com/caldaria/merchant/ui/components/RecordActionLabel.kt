/*
 * Draws a button's row content: a 20dp icon, an 8dp gap and then the action label in bold 15sp.
 * The icon switches between the close drawable while recording and the microphone drawable
 * otherwise.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R

internal class RecordActionLabel(
    private val isRecording: Boolean,
    private val actionLabel: String,
) {
    @Composable
    operator fun invoke(thisButton: RowScope) {
        // Color.Unspecified draws the drawable in its own colours instead of tinting it, and the
        // null contentDescription leaves the label text as the only description.
        Icon(
            painter = painterResource(
                id = if (isRecording) R.drawable.heji_utility_close else R.drawable.heji_utility_microphone
            ),
            contentDescription = null,
            modifier = Modifier.size(20.dp),
            tint = Color.Unspecified
        )
        Spacer(Modifier.width(8.dp))
        Text(
            text = actionLabel,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold
        )
    }
}
