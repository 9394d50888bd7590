/*
 * Draws a padded, top-aligned column of three texts: a small bold caption, a line built from the
 * current month and day, and a muted note. The month and day come from two MutableIntState objects
 * that the caller owns. Any action holding the same instances, such as SetMonthAction and
 * SetDayAction, updates the middle line when it writes to them.
 */
package com.caldaria.merchant.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal class ReceiptYearSettingsDialogInfo(   private val muted: Color,   private val ink: Color,   private val monthState: MutableIntState,   private val dayState: MutableIntState) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
            Column(
                modifier = Modifier
                    .padding(15.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start
            ) {
                Text(appString(R.string.auto_l10n_1af5d936a428), color = muted, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.8.sp)
                Spacer(Modifier.height(6.dp))
                // Reading intValue during composition subscribes this Text to both states. The
                // month and day fill the resource's format arguments in that order.
                Text(appString(R.string.auto_l10n_b0aea719ddca, monthState.intValue, dayState.intValue), color = ink, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // Top padding keeps the note apart from the value line, since only the caption is
                // followed by a Spacer.
                Text(appString(R.string.auto_l10n_71d5b011a98e), modifier = Modifier.padding(top = 4.dp), color = muted, fontSize = 12.sp, lineHeight = 18.sp)
            }
    }
}
