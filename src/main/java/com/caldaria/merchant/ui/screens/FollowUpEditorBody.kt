/*
 * Holds the state and callbacks of a follow-up record editor and lays them out as a full-screen
 * Compose page. The page has a header, a scrolling list of fields drawn by FollowUpEditorItems,
 * and a pinned bottom bar drawn by FollowUpEditorSurfaceContent. Both parts receive the same
 * MutableState holders, so a value written through one is read by the other on the next
 * recomposition. The class keeps no state of its own; the caller owns every holder and passes it
 * in.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.AgriServiceCase
import com.caldaria.merchant.data.model.AgriServiceRecord
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.utils.appString
import java.util.Date
import kotlinx.coroutines.CoroutineScope

/**
 * Every constructor value is stored unchanged and only passed on or read inside invoke(), so the
 * editor's lifetime and state belong to whoever builds this object.
 */
private class FollowUpEditorBody(
    private val onDismiss: () -> Unit,
    private val saving: MutableState<Boolean>,
    private val initialRecord: AgriServiceRecord?,
    private val serviceCase: AgriServiceCase,
    private val serviceTypeOptions: List<String>,
    private val type: MutableState<String>,
    private val description: MutableState<String>,
    private val solution: MutableState<String>,
    private val feedback: MutableState<String>,
    private val operatorName: String,
    private val result: MutableState<String>,
    private val images: MutableState<List<PendingServicePhoto>>,
    private val photoTakenAt: MutableLongState,
    private val imagePicker: ManagedActivityResultLauncher<PickVisualMediaRequest, List<Uri>>,
    private val scope: CoroutineScope,
    private val context: android.content.Context,
    private val uploadError: MutableState<String?>,
    private val selectedProducts: MutableState<Set<String>>,
    private val products: List<Product>,
    private val actualQuantity: MutableState<String>,
    private val batchNumber: MutableState<String>,
    private val nextFollowUpAt: MutableState<Long?>,
    private val onSaved: (AgriServiceRecord) -> Unit,
) {
    /**
     * Calling the instance like a function emits the page inside the caller's composition. The
     * status-bar and navigation-bar padding keeps the header and bottom bar clear of the system
     * bars.
     */
    @Composable
    operator fun invoke() {
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .navigationBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            Row(
                Modifier
                    .fillMaxWidth()
                    .height(54.dp)
                    .padding(horizontal = 6.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Back is disabled while saving.value is true, so onDismiss cannot fire in the
                // middle of a save. The icon has no contentDescription, so screen readers get no
                // label for it.
                IconButton(onClick = onDismiss, enabled = !saving.value) {
                    Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = null)
                }
                Column(
                    Modifier.weight(1f),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.Start,
                ) {
                    // The title depends only on whether initialRecord is null: a null record takes
                    // the first string resource and a non-null one takes the second. The rest of
                    // the header does not change with this choice.
                    Text(
                        if (initialRecord == null) appString(R.string.auto_l10n_eeffb07a0392) else appString(R.string.auto_l10n_32842a39dc71),
                        color = AgriInk,
                        fontSize = 19.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Text(
                        "${serviceCase.customerName} · ${serviceCase.cropName}",
                        color = Color(0xFF7E8783),
                        fontSize = 11.sp,
                    )
                }
                // This shows the current time formatted by dateFormat, cut to at most its first 10
                // characters. A 16-character result keeps characters 1 to 10, and a shorter result
                // is shown whole. It is computed again on each recomposition.
                Text(
                    dateFormat.format(Date()).take(10),
                    color = AgriGreen,
                    fontSize = 11.sp,
                )
            }
            HorizontalDivider(color = Color(0xFFE5E8E6))
            // weight(1f) gives the list all height left after the 54.dp header and the bottom
            // Surface, so only the fields scroll and the bottom bar stays visible.
            LazyColumn(
                Modifier.weight(1f),
                contentPadding = PaddingValues(horizontal = 16.dp, vertical = 14.dp),
                verticalArrangement = Arrangement.spacedBy(11.dp),
            ) {
                // The arguments are positional, and many share the type MutableState<String>.
                // Swapping two of them would still compile but would bind fields to the wrong
                // state, so this order must match the parameter order of FollowUpEditorItems.
                FollowUpEditorItems(
                    serviceTypeOptions,
                    type,
                    description,
                    solution,
                    feedback,
                    operatorName,
                    result,
                    serviceCase,
                    images,
                    photoTakenAt,
                    imagePicker,
                    saving,
                    scope,
                    context,
                    uploadError,
                    selectedProducts,
                    products,
                    actualQuantity,
                    batchNumber,
                    nextFollowUpAt,
                )
            }
            // The 8.dp shadow on a white surface separates the pinned bar from the list scrolling
            // under it.
            Surface(
                color = Color.White,
                tonalElevation = 0.dp,
                shadowElevation = 8.dp,
            ) {
                // This call also passes its arguments by position in a different order from the
                // list call above, including onSaved and initialRecord. Any change to the
                // parameters of FollowUpEditorSurfaceContent must be matched here argument by
                // argument.
                FollowUpEditorSurfaceContent(
                    onDismiss,
                    saving,
                    context,
                    scope,
                    description,
                    uploadError,
                    products,
                    initialRecord,
                    serviceCase,
                    operatorName,
                    selectedProducts,
                    type,
                    actualQuantity,
                    batchNumber,
                    solution,
                    feedback,
                    result,
                    images,
                    photoTakenAt,
                    onSaved,
                    nextFollowUpAt,
                )
            }
        }
    }
}
