/*
 * Draws a 32 dp red circular button that, on tap, calls the delete callback if one was given and
 * then sets the shared showDeleteOption state to false. The option therefore closes even when the
 * callback is null. It extends AnimatedVisibilityScope but uses nothing from that scope.
 */
package com.caldaria.merchant.ui.screens.delivery.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * Round delete button shown while the delete option is visible
 */
@Composable
internal fun AnimatedVisibilityScope.DeleteButtonContent(
    onDeleteItem: (() -> Unit)?,
    showDeleteOption: MutableState<Boolean>
) {
    // Delete button
    IconButton(
        onClick = {
            onDeleteItem?.invoke()
            showDeleteOption.value = false
        },
        modifier = Modifier
            .size(32.dp)
            .background(Color(0xFFFF5252), CircleShape)
    ) {
        // The white 16 dp icon sits inside the 32 dp circle and takes its accessibility label from
        // a string resource.
        Icon(
            imageVector = Icons.Outlined.Delete,
            contentDescription = androidx.compose.ui.res.stringResource(com.caldaria.merchant.R.string.delete_item),
            tint = Color.White,
            modifier = Modifier.size(16.dp)
        )
    }
}
