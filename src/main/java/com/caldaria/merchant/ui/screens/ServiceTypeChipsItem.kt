/*
 * Acts as a lazy-list item that shows a small caption followed by chips for the service type
 * options. The current type state decides which chip is marked selected, and a tap writes the
 * chosen option back through a handler.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString

internal class ServiceTypeChipsItem(
    private val serviceTypeOptions: List<String>,
    private val type: MutableState<String>
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun LazyItemScope.invoke() {
        // The caption comes from a string resource through appString and is drawn at 12sp in a
        // muted grey.
        Text(appString(R.string.auto_l10n_3eba63977e47), color = Color(0xFF69736F), fontSize = 12.sp)
        // The raw state string is passed as the selection, so a match depends on it equalling one
        // of the option strings.
        SelectionChips(options = serviceTypeOptions, selected = type.value, onSelect = TypeChangeHandler(type))
    }
}
