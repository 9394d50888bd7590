/*
 * Draws the content of an empty-state action button as an 18 dp add icon, a 6 dp gap and then the
 * given text.
 */
package com.caldaria.merchant.ui.screens.task

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal class EmptyStateActionLabel(
    private val actionText: String
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(button: RowScope) {
        // With a null content description, accessibility services skip the icon and read only the
        // text that follows.
        Icon(
            imageVector = Icons.Default.Add,
            contentDescription = null,
            modifier = Modifier.size(18.dp)
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(actionText)
    }
}
