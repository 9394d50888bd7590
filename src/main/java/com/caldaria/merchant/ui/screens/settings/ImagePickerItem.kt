/*
 * Builds one lazy-list item: an 84 dp rounded tile that opens the image picker when tapped and
 * shows a gallery icon above a count of selected images. The constructor captures the colors, the
 * picker launcher and the shared selected-images state. The content reads that state while
 * composing, so the count redraws whenever the list in the state is replaced. invoke passes the
 * item scope, composer and change flags straight to the content lambda.
 */
package com.caldaria.merchant.ui.screens.settings

import android.net.Uri

import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.caldaria.merchant.R
import com.caldaria.merchant.ui.components.hejiPainter

import kotlin.jvm.functions.Function3
import kotlin.jvm.internal.Lambda

internal class ImagePickerItem(
    private val fieldBg: Color,
    private val imagePickerLauncher: ManagedActivityResultLauncher<String, List<Uri>>,
    private val hintColor: Color,
    private val selectedImagesState: MutableState<List<Uri>>,
) : Lambda<Unit>(3), Function3<LazyItemScope, Composer, Int, Unit> {
    /**
     * Clipping comes before background and clickable, so the fill, the ripple and the tap area all
     * follow the 14 dp rounded corners instead of the square bounds.
     */
    private val content: @Composable LazyItemScope.() -> Unit = {
        Column(
            modifier = androidx.compose.ui.Modifier
                .size(84.dp)
                .clip(androidx.compose.foundation.shape.RoundedCornerShape(14.dp))
                .background(fieldBg)
                .clickable(onClick = PickImageAction(imagePickerLauncher)),
            verticalArrangement = androidx.compose.foundation.layout.Arrangement.Center,
            horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
        ) {
            // Color.Unspecified applies no tint, so the painter's own colors are drawn as they
            // are.
            androidx.compose.material3.Icon(
                painter = hejiPainter(R.drawable.heji_utility_gallery),
                contentDescription = com.caldaria.merchant.utils.appString(R.string.auto_l10n_e53930199cea),
                modifier = androidx.compose.ui.Modifier.size(30.dp),
                tint = Color.Unspecified,
            )
            androidx.compose.foundation.layout.Spacer(modifier = androidx.compose.ui.Modifier.height(4.dp))
            // Shows the number of selected images against three. For example, two URIs in the
            // state render as "2/3", and an empty list renders as "0/3".
            androidx.compose.material3.Text(
                text = "${selectedImagesState.value.size}/3",
                color = hintColor,
                fontSize = 11.sp,
            )
        }
    }

    // A composable item lambda is compiled to a function taking the scope, the composer and the change flags.
    @Suppress("UNCHECKED_CAST")
    override fun invoke(itemScope: LazyItemScope, composer: Composer, changed: Int) {
        (content as (LazyItemScope, Composer, Int) -> Unit)(itemScope, composer, changed)
    }
}
