/*
 * Draws one editable row for a single service photo and turns each user action into a new list
 * written to the shared allPhotos state, without mutating the photo itself. Address edits, stage
 * changes and deletion all rebuild that list by matching on photo.id. Replacing a photo records
 * the photo's id in replacingPhotoId and then starts a picker through a launcher the caller owns.
 * The stage chips read their selection from effectiveStage, which is passed in rather than read
 * from the photo.
 */
package com.caldaria.merchant.ui.screens

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.PickVisualMediaRequest
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.AgriServicePhoto
import com.caldaria.merchant.utils.AgriServiceAddressFormatter
import com.caldaria.merchant.utils.appString
import java.util.Date

/**
 * The photo field is a fixed value for this instance, so edits reach the screen through the new
 * allPhotos list, not through this field.
 */
internal class AgriServicePhotoEditorStageLambda(
    private val photo: AgriServicePhoto,
    private val allPhotos: MutableState<List<AgriServicePhoto>>,
    private val effectiveStage: String,
    private val replacePhoto: ManagedActivityResultLauncher<PickVisualMediaRequest, Uri>,
    private val replacingPhotoId: MutableState<String>
) {
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            AsyncImage(
                model = photo.displayUrl,
                contentDescription = appString(R.string.auto_l10n_cb9effc280f1),
                modifier = Modifier.size(88.dp).clip(RoundedCornerShape(10.dp)).clickable { },
                contentScale = ContentScale.Crop,
            )
            // weight(1f) gives this column all the width left after the 88dp thumbnail and the
            // action column, so long addresses wrap instead of pushing the buttons aside.
            Column(
                modifier = Modifier.padding(start = 12.dp).weight(1f),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Label depends on where the photo's address came from
                Text(
                    when (photo.addressSource) {
                        "LOCATION_COORDINATE", "GPS", "BAIDU_COORDINATE" -> "现场定位照片"
                        "MAP_ADDRESS", "SYSTEM_MAP_ADDRESS" -> appString(R.string.auto_l10n_c5e2a86f2ddd)
                        "BAIDU_MAP_PICKER", "BAIDU_MAP" -> appString(R.string.auto_l10n_c5fe39f1ae0c)
                        else -> "服务地址照片"
                    },
                    color = AgriInk,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The read-only line shows the formatter's output, while the field below edits the
                // raw address. A formatted result that is blank or only whitespace falls back to a
                // resource string.
                val address = AgriServiceAddressFormatter.format(photo.address).ifBlank { appString(R.string.auto_l10n_d74392e10e5f) }
                Text(
                    address,
                    color = Color(0xFF6E7874),
                    fontSize = 11.sp,
                    lineHeight = 16.sp,
                    maxLines = 4,
                    overflow = TextOverflow.Ellipsis,
                )
                // Each keystroke rebuilds the whole list and replaces only the entry with this
                // photo's id. Because "MANUAL_ADDRESS" matches none of the label branches above,
                // the label falls to the else text once the user types.
                OutlinedTextField(
                    value = photo.address,
                    // A typed address marks the photo as manually addressed
                    onValueChange = { value -> allPhotos.value = allPhotos.value.map { if (it.id == photo.id) it.copy(address = value, addressSource = "MANUAL_ADDRESS") else it } },
                    modifier = Modifier.fillMaxWidth().padding(top = 5.dp),
                    textStyle = LocalTextStyle.current.copy(fontSize = 11.sp),
                    label = { Text("服务地址", fontSize = 11.sp) },
                    placeholder = { Text("服务地址", fontSize = 11.sp) },
                    maxLines = 3,
                    minLines = 1,
                    shape = RoundedCornerShape(10.dp),
                    colors = editorFieldColors(),
                )
                // capturedAtDevice is taken as milliseconds since the epoch, which is what
                // Date(long) expects.
                Text(
                    dateFormat.format(Date(photo.capturedAtDevice)),
                    color = Color(0xFF6E7874),
                    fontSize = 11.sp
                )
                // Only the exact value "SYNCED" counts as uploaded, in green. Any other state,
                // including one the code does not know, shows the second string in amber.
                Text(
                    if (photo.uploadState == "SYNCED") appString(R.string.auto_l10n_76ce8e3d5edf) else appString(R.string.auto_l10n_4acaa93731c9),
                    color = if (photo.uploadState == "SYNCED") AgriGreen else AgriAmber,
                    fontSize = 10.sp,
                )
                Row(
                    modifier = Modifier.padding(top = 5.dp),
                    horizontalArrangement = Arrangement.spacedBy(5.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Tapping a chip copies every photo but changes type only on the entry whose
                    // id matches. For example, with photos a and b, tapping this chip on b's row
                    // leaves a's type as it was and sets b's to "BEFORE". Photos that share the
                    // same id would all change.
                    PhotoStageChip(appString(R.string.auto_l10n_f5ad594a8a96), effectiveStage == "BEFORE") {
                        allPhotos.value = allPhotos.value.map { it.copy(type = if (it.id == photo.id) "BEFORE" else it.type) }
                    }
                    // Works like the chip above, but writes "AFTER". Its selected state is also
                    // true only when effectiveStage equals that exact string.
                    PhotoStageChip("处理后", effectiveStage == "AFTER") {
                        allPhotos.value = allPhotos.value.map { it.copy(type = if (it.id == photo.id) "AFTER" else it.type) }
                    }
                }
            }
            Column(
                horizontalAlignment = Alignment.End,
                verticalArrangement = Arrangement.Top,
            ) {
                // The id is stored before launch, so it is already in place when the picker's
                // result is handled. The launcher and its result callback belong to the caller.
                TextButton(
                    onClick = {
                        replacingPhotoId.value = photo.id
                        replacePhoto.launch(PhotoAccessPolicy.launchRequest())
                    },
                ) { Text(appString(R.string.auto_l10n_b38311075ba9), color = AgriBlue, fontSize = 11.sp) }

                // filterNot removes every entry with this id. If the id is not in the list, the
                // new list has the same contents, but it is still assigned to the state.
                TextButton(onClick = { allPhotos.value = allPhotos.value.filterNot { it.id == photo.id } }) {
                    Text(appString(R.string.common_delete), color = AgriDanger, fontSize = 11.sp)
                }
            }
        }
    }
}
