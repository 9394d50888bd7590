/*
 * Fills the recognize button's row, switching on the recognizing state so that the button's
 * content follows it whenever it changes. While recognition runs, the button shows a small white
 * progress spinner beside the in-progress label. Otherwise it shows the customers icon beside the
 * bold start label.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.utils.appString

private class RecognizeButtonContent(
    private val recognizingState: MutableState<Boolean>,
) : @Composable RowScope.() -> Unit {
    @Composable
    override fun invoke(scope: RowScope) {
        // Both branches put an 8dp spacer between the leading graphic and the text, so the label
        // keeps the same offset when the content switches.
        if (isRecognizing(recognizingState)) {
            // The spinner is sized to 20dp, a little smaller than the 24dp icon it replaces, and
            // drawn white with a 2dp stroke.
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
            Spacer(Modifier.width(8.dp))
            Text(appString(R.string.customer_ai_recognizing))
        } else {
            // The tint is Unspecified so the drawable keeps its own colors, and the content
            // description is null because the label beside it already says what the button does.
            Icon(
                painter = hejiPainter(R.drawable.heji_spot_customers),
                contentDescription = null,
                modifier = Modifier.size(24.dp),
                tint = Color.Unspecified,
            )
            Spacer(Modifier.width(8.dp))
            Text(appString(R.string.customer_ai_start_recognition), fontWeight = FontWeight.Bold)
        }
    }
}
