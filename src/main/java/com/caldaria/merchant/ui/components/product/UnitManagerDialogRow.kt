/*
 * Draws one unit entry as a row holding the unit text and two 38 dp icon buttons. Pick sends the
 * value to the shared editingValue and input states through UnitManagerDialogPickValue, and delete
 * hands it to onDelete through UnitManagerDialogDeleteValue. The icons come from
 * ComposableSingletonsProductBasicInfoCardKt.lambda5 and lambda6.
 */
package com.caldaria.merchant.ui.components.product

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

internal class UnitManagerDialogRow(private val value: String, private val onDelete: Function1<String, Unit>, private val editingValue: MutableState<String?>, private val input: MutableState<String>) {

    @Composable
    operator fun invoke() {
        // The text has weight 1f, so it takes the width the buttons leave and pushes them to the
        // row's end. The pick handler is rebuilt only when value changes, and the delete handler
        // only when onDelete or value changes.
        Row(modifier = Modifier.fillMaxWidth().padding(start = 13.dp, top = 3.dp, end = 3.dp, bottom = 3.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start, content = {
            Text(value, modifier = Modifier.weight(1f), fontWeight = FontWeight.SemiBold)
            IconButton(
                onClick = remember(value) { UnitManagerDialogPickValue(value, editingValue, input) },
                modifier = Modifier.size(38.dp),
                content = ComposableSingletonsProductBasicInfoCardKt.lambda5
            )
            IconButton(
                onClick = remember(onDelete, value) { UnitManagerDialogDeleteValue(onDelete, value) },
                modifier = Modifier.size(38.dp),
                content = ComposableSingletonsProductBasicInfoCardKt.lambda6
            )
        })
    }
}
