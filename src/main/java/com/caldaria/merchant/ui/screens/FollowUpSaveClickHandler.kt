/*
 * Turns a follow-up form's save click into a saved service record. As a `() -> Unit` object, an
 * instance can be passed directly as the click callback. A click first checks the description,
 * then marks the form as saving and builds an `AgriServiceRecord` in a coroutine from the state
 * holders. When editing, that record is merged with `initialRecord`. Photos are reused, rebuilt or
 * kept as deleted entries. On success the record goes to `onSaved` and the case's next follow-up
 * time is written through `AgriServiceRepository`; on failure the saving flag is cleared and an
 * error message is stored.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState

import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.AgriServiceCase
import com.caldaria.merchant.data.model.AgriServicePhoto
import com.caldaria.merchant.data.model.AgriServiceProductUsage
import com.caldaria.merchant.data.model.AgriServiceRecord
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.repository.AgriServiceRepository
import com.caldaria.merchant.utils.AgriServiceAddressFormatter
import com.caldaria.merchant.utils.appString

import java.util.UUID

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** 跟进记录保存：校验描述后组装记录并回调，同时更新案例的下次跟进时间。 */
internal class FollowUpSaveClickHandler(
    private val context: Context,
    private val scope: CoroutineScope,
    private val descriptionState: MutableState<String>,
    private val savingState: MutableState<Boolean>,
    private val uploadErrorState: MutableState<String?>,
    private val products: List<Product>,
    private val initialRecord: AgriServiceRecord?,
    private val case: AgriServiceCase,
    private val operatorName: String,
    private val selectedProductsState: MutableState<Set<String>>,
    private val typeState: MutableState<String>,
    private val actualQuantityState: MutableState<String>,
    private val batchNumberState: MutableState<String>,
    private val solutionState: MutableState<String>,
    private val feedbackState: MutableState<String>,
    private val resultState: MutableState<String>,
    private val imagesState: MutableState<List<PendingServicePhoto>>,
    private val photoTakenAtState: MutableLongState,
    private val onSaved: (AgriServiceRecord) -> Unit,
    private val nextFollowUpAtState: MutableState<Long?>
) : () -> Unit {
    override fun invoke() {
                    // A description that is empty or only whitespace, such as "  ", stops the save
                    // here with a toast, before the saving flag or error state is touched.
                    if (descriptionValue(descriptionState).isBlank()) {
                        Toast.makeText(
                            context,
                            appString(R.string.auto_l10n_a18a30385c5d),
                            Toast.LENGTH_SHORT
                        ).show()
                        return
                    }
                    // The saving flag is set and any earlier error cleared before the coroutine
                    // starts, so the in-progress state is in place before the record is built.
                    setSaving(savingState, true)
                    setUploadError(uploadErrorState, null)
                    scope.launch {

                        // Only building the record is wrapped, so an exception there becomes a
                        // failure. Exceptions thrown by `onSaved` or the repository calls inside
                        // `onSuccess` are not caught by this `runCatching`.
                        val result = runCatching {
                            // The result keeps the order of `products`, not the order of
                            // selection. A selected id with no matching product is dropped.
                            val selectedProductList = products.filter { it.id in selectedProductIds(selectedProductsState) }
                            // Any type label other than the five listed becomes "FOLLOW_UP". The
                            // raw label is still saved as `type`, and the derived code goes into
                            // `nodeType`.
                            val nodeType = when (typeValue(typeState)) {
                                "初次服务" -> "DIAGNOSIS"
                                "制定方案" -> "PLAN"
                                "实际执行" -> "EXECUTION"
                                "调整方案" -> "ADJUSTMENT"
                                "结案归档" -> "CLOSURE"
                                else -> "FOLLOW_UP"
                            }
                            // A null `initialRecord` means a new record. It gets a fresh UUID id
                            // and the current time as `serviceTime`; otherwise both are kept from
                            // the edited record.
                            val editRecord = initialRecord
                            // The one quantity and batch number apply to every selected product. A
                            // quantity like "12.5" becomes 12.5, and "abc" becomes null. Item ids
                            // are reused by productId from the edited record's recommendation items
                            // for plan items, and from its actual usage items otherwise.
                            val editableUsageItems = selectedProductList.map { product ->
                                AgriServiceProductUsage(
                                    id = (if (nodeType == "PLAN") editRecord?.recommendationItems else editRecord?.actualUsageItems)
                                        ?.firstOrNull { it.productId == product.id }?.id
                                        ?: UUID.randomUUID().toString(),
                                    productId = product.id,
                                    productName = product.name,
                                    quantity = actualQuantityValue(actualQuantityState).toDoubleOrNull(),
                                    unit = product.unit,
                                    batchNumber = batchNumberValue(batchNumberState).trim()
                                )
                            }
                            // The edited record's `photos` are used when non-empty, with
                            // `displayPhotos` as the fallback. With no edited record this is an
                            // empty list.
                            val existingPhotos = editRecord?.photos?.takeIf { it.isNotEmpty() } ?: editRecord?.displayPhotos.orEmpty()
                            // Existing photos with no matching `originalId` among the form images
                            // are appended with `isDeleted = true`, so removals are kept as marked
                            // entries rather than dropped. The address is the first non-blank of
                            // the case's field name and customer address, or empty when both are
                            // blank.
                            val record = AgriServiceRecord(
                                id = editRecord?.id ?: UUID.randomUUID().toString(),
                                serviceTime = editRecord?.serviceTime ?: System.currentTimeMillis(),
                                type = typeValue(typeState),
                                description = descriptionValue(descriptionState).trim(),
                                solution = solutionValue(solutionState).trim(),
                                feedback = feedbackValue(feedbackState).trim(),
                                result = resultValue(resultState),
                                uploadedUrls = emptyList(),
                                photos = imagesValue(imagesState).map { image ->
                                    val original = existingPhotos.firstOrNull { it.id == image.originalId }
                                    // An image counts as unchanged only if it matches an existing
                                    // photo by `originalId` and its `localUri` still equals that
                                    // photo's `displayUrl`. Such a photo is copied so its other
                                    // fields stay as they were, while its location fields are
                                    // refreshed and it is marked not deleted.
                                    if (original != null && image.localUri == original.displayUrl) {
                                        original.copy(
                                            address = AgriServiceAddressFormatter.format(image.address),
                                            addressSource = image.addressSource,
                                            latitude = image.latitude,
                                            longitude = image.longitude,
                                            coordinateType = image.coordinateType,
                                            isDeleted = false,
                                            stage = if (nodeType == "DIAGNOSIS") "BEFORE" else original.stage
                                        )
                                    } else {
                                        // A new or replaced image is built afresh. A replaced
                                        // image keeps its `originalId` as its id. Its upload state
                                        // is "PENDING" only when no existing photo matched;
                                        // otherwise it carries `originalUploadState`.
                                        AgriServicePhoto(
                                            id = image.originalId ?: UUID.randomUUID().toString(),
                                            localUri = image.localUri,
                                            capturedAt = image.capturedAt,
                                            address = AgriServiceAddressFormatter.format(image.address),
                                            addressSource = image.addressSource,
                                            latitude = image.latitude,
                                            longitude = image.longitude,
                                            coordinateType = image.coordinateType,
                                            displayUrl = image.localUri,
                                            uploadState = if (original == null) "PENDING" else image.originalUploadState,
                                            stage = when {
                                                // Under DIAGNOSIS every new photo is "BEFORE".
                                                // Otherwise "UNSPECIFIED" or a null original stage
                                                // becomes "AFTER", and any other stage is kept, so a
                                                // "BEFORE" photo saved under EXECUTION stays
                                                // "BEFORE".
                                                nodeType == "DIAGNOSIS" -> "BEFORE"
                                                else -> image.originalStage.takeUnless { it == "UNSPECIFIED" } ?: "AFTER"
                                            }
                                        )
                                    }
                                }.plus(existingPhotos.filter { original -> imagesValue(imagesState).none { it.originalId == original.id } }.map { it.copy(isDeleted = true) }),
                                address = AgriServiceAddressFormatter.format(
                                    listOf(case.fieldName, case.customerAddress)
                                        .firstOrNull { !it.isNullOrBlank() }.orEmpty()
                                ),
                                photoTakenAt = photoTakenAtValue(photoTakenAtState),
                                productIds = selectedProductList.map { it.id },
                                productNames = selectedProductList.map { it.name },
                                nodeType = nodeType,
                                operatorName = operatorName,
                                recommendationItems = if (nodeType == "PLAN") {
                                    // Under PLAN the form's product items replace the
                                    // recommendation items.
                                    editableUsageItems
                                } else {
                                    // Other node types keep the edited record's recommendation
                                    // items, or an empty list for a new record.
                                    editRecord?.recommendationItems.orEmpty()
                                },
                                actualUsageItems = if (nodeType == "EXECUTION") {
                                    // Under EXECUTION the form's product items replace the actual
                                    // usage items.
                                    editableUsageItems
                                } else {
                                    // Other node types leave actual usage as it was on the edited
                                    // record, or empty.
                                    editRecord?.actualUsageItems.orEmpty()
                                }
                            )
                            // `uploadedUrls` is derived after the photo list is final. Only
                            // non-deleted photos with a non-null `remoteUrl` count, so three
                            // photos with one deleted and one lacking a remote URL give a single
                            // URL.
                            record.copy(uploadedUrls = record.photos.filterNot { it.isDeleted }.mapNotNull { it.remoteUrl })
                        }

                        // `onSaved` runs before the case update. If `getCase` returns null for
                        // this case id, the case is left unchanged.
                        result.onSuccess { record ->
                            onSaved(record)
                            AgriServiceRepository.getCase(case.id)?.let { oldCase ->
                                AgriServiceRepository.updateCase(
                                    oldCase.copy(
                                        nextFollowUpAt = if (record.nodeType == "CLOSURE") {
                                            // Closing a case clears its next follow-up time,
                                            // whatever value the form holds.
                                            null
                                        } else {
                                            nextFollowUpAtValue(nextFollowUpAtState)
                                        }
                                    )
                                )
                            }
                        }.onFailure {
                            // The failure path resets the saving flag so the form can be submitted
                            // again. It stores the exception message, or the fallback string when
                            // the message is null.
                            setSaving(savingState, false)
                            setUploadError(
                                uploadErrorState,
                                it.message ?: appString(R.string.auto_l10n_416e621f8257)
                            )
                        }

                    }
    }
}
