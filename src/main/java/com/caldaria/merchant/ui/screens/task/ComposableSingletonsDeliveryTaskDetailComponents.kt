/*
 * Keeps five composable content lambdas in one object, so each is created once and then shared by
 * every caller. One draws a lone user icon at 40dp. The other four run with a RowScope receiver
 * and place an icon, an 8dp spacer and an appString label from left to right. All icons except the
 * Material Send vector come from hejiPainter drawables. Every icon passes a null
 * contentDescription, so in the row lambdas the label text carries the meaning.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Send
import androidx.compose.material3.Text
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter
import com.caldaria.merchant.utils.appString

internal object ComposableSingletonsDeliveryTaskDetailComponents {
    /**
     * size comes before padding, so the icon fills a 40dp box and the drawable is drawn in the
     * inner 24dp (40 − 2 × 8). Color.Unspecified skips tinting, so the drawable keeps its own
     * colors.
     */
    @kotlin.jvm.JvmSynthetic
    internal val lambda_1: @androidx.compose.runtime.Composable() (() -> kotlin.Unit) = {
                androidx.compose.material3.Icon(painter = hejiPainter(id = R.drawable.heji_utility_user), contentDescription = null, modifier = Modifier.size(40.dp).padding(8.dp), tint = androidx.compose.ui.graphics.Color.Unspecified)
            }

    /**
     * Uses the Send vector at 18dp with a 15sp label. The 8dp Spacer is the only gap this lambda
     * adds between icon and text.
     */
    @kotlin.jvm.JvmSynthetic
    internal val lambda_2: @androidx.compose.runtime.Composable() (RowScope.() -> kotlin.Unit) = {
                androidx.compose.material3.Icon(imageVector = Icons.Default.Send, contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(modifier = Modifier.width(8.dp))
                Text(text = appString(id = R.string.auto_l10n_81e993ba8045), fontSize = 15.sp)
            }

    /**
     * Larger than the other rows, with a 22dp icon and 16sp SemiBold text, against 18dp and 15sp
     * elsewhere.
     */
    @kotlin.jvm.JvmSynthetic
    internal val lambda_3: @androidx.compose.runtime.Composable() (RowScope.() -> kotlin.Unit) = {
                androidx.compose.material3.Icon(painter = hejiPainter(id = R.drawable.heji_utility_success), contentDescription = null, modifier = Modifier.size(22.dp))
                Spacer(modifier = Modifier.width(8.dp))
                Text(text = appString(id = R.string.auto_l10n_09f7d4675b6b), fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }

    @kotlin.jvm.JvmSynthetic
    internal val lambda_4: @androidx.compose.runtime.Composable() (RowScope.() -> kotlin.Unit) = {
                androidx.compose.material3.Icon(painter = hejiPainter(id = R.drawable.heji_utility_edit), contentDescription = null, modifier = Modifier.size(18.dp))
                Spacer(modifier = Modifier.width(8.dp))
                Text(text = appString(id = R.string.auto_l10n_69d14924ffad), fontSize = 15.sp)
            }

    /**
     * Uses the same drawable, string id and sizes as lambda_4. Because the two are separate
     * values, editing one leaves the other unchanged.
     */
    @kotlin.jvm.JvmSynthetic
    internal val lambda_5: @androidx.compose.runtime.Composable() (RowScope.() -> kotlin.Unit) = {
                        androidx.compose.material3.Icon(painter = hejiPainter(id = R.drawable.heji_utility_edit), contentDescription = null, modifier = Modifier.size(18.dp))
                        Spacer(modifier = Modifier.width(8.dp))
                        Text(text = appString(id = R.string.auto_l10n_69d14924ffad), fontSize = 15.sp)
                    }
}
