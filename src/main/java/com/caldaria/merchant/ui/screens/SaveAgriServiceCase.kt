/*
 * Turns the current values of a service form into a new service case and saves it. The case is
 * built from the form's state holders and the given products, customer and operator. It holds one
 * initial diagnosis record, which carries the pending photos, the selected products and one usage
 * line per product. The case is stored through AgriServiceRepository, the saved draft is cleared,
 * and the stored case is passed to onSaved. If anything is thrown along the way, onSaved is not
 * called: the saving flag is reset and uploadError is set instead.
 */
package com.caldaria.merchant.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableLongState
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.AgriServiceCase
import com.caldaria.merchant.data.model.AgriServicePhoto
import com.caldaria.merchant.data.model.AgriServiceProductUsage
import com.caldaria.merchant.data.model.AgriServiceRecord
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.Product
import com.caldaria.merchant.data.repository.AgriServiceRepository
import com.caldaria.merchant.utils.AgriServiceAddressFormatter
import com.caldaria.merchant.utils.AgriServiceDraftStore
import com.caldaria.merchant.utils.appString
import java.util.UUID

/**
 * This function reads the state holders and writes only saving and uploadError, and it writes them
 * only on failure. Text fields are trimmed before they are stored. The exceptions are
 * issueCategory and severity, which are stored as they are, and the title also uses the untrimmed
 * issueCategory.
 */
internal fun saveAgriServiceCase(
    onSaved: (AgriServiceCase) -> Unit,
    products: List<Product>,
    customer: Customer,
    operatorName: String,
    context: Context,
    selectedProductIds: MutableState<Set<String>>,
    fieldName: MutableState<String>,
    cropName: MutableState<String>,
    variety: MutableState<String>,
    areaMu: MutableState<String>,
    fieldStage: MutableState<String>,
    issueCategory: MutableState<String>,
    symptomDescription: MutableState<String>,
    diagnosis: MutableState<String>,
    followUpPlan: MutableState<String>,
    followUpAt: MutableState<Long?>,
    pendingPhotos: MutableState<List<PendingServicePhoto>>,
    severity: MutableState<String>,
    affectedAreaPercent: MutableIntState,
    diagnosisBasis: MutableState<String>,
    photoTakenAt: MutableLongState,
    dosage: MutableState<String>,
    waterVolume: MutableState<String>,
    applicationMethod: MutableState<String>,
    safetyIntervalDays: MutableState<String>,
    saving: MutableState<Boolean>,
    uploadError: MutableState<String>
) {
    // Anything thrown while building the case, in createCase or in clear goes to onFailure. The
    // draft is cleared only after createCase returns.
    runCatching {
        // The case, its record, each photo and each usage line all get their own random UUID, so
        // none of them share an id.
        val caseId = UUID.randomUUID().toString()
        // Ids not present in products are dropped, and the order follows products rather than the
        // selection. productIds, productNames and recommendationItems all share this order.
        val selectedProducts = products.filter { it.id in selectedProductIds.value }
        // The area gets 亩 appended only when it is non-blank. For example, " 12 " becomes "12亩"
        // and a blank value becomes "". serviceArea in every usage line repeats the same rule. The
        // title for crop "玉米 " and issue X is "玉米 · X".
        val caseRecord = AgriServiceCase(
            id = caseId,
            customerId = customer.id,
            customerName = customer.name,
            customerPhone = customer.phone,
            customerAddress = customer.address,
            fieldName = fieldName.value.trim(),
            cropName = cropName.value.trim(),
            cropVariety = variety.value.trim(),
            fieldArea = areaMu.value.trim().takeIf { it.isNotBlank() }?.let { "${it}亩" }.orEmpty(),
            growthStage = fieldStage.value.trim(),
            issueType = issueCategory.value,
            title = "${cropName.value.trim()} · ${issueCategory.value}",
            status = appString(R.string.od_status_processing),
            workflowStatus = when {
                // The branches are tried in order and the first match wins. For example, if both
                // symptom and diagnosis are blank, this status is chosen even when a plan,
                // products and a follow-up time are all set. The product test checks
                // selectedProductIds, not selectedProducts, so an id that is missing from products
                // still counts as a selection.
                symptomDescription.value.isBlank() && diagnosis.value.isBlank() -> appString(R.string.auto_l10n_0d523414140f)
                // The same "no plan and no products" test drives completenessStatus, but there a
                // missing photo is checked first and yields "待补照片".
                followUpPlan.value.isBlank() && selectedProductIds.value.isEmpty() -> "待执行"
                // This branch is reached only when there is a plan or a selected product. A set
                // follow-up time gives "待回访"; without one the status is "处理中". completenessStatus
                // does not look at followUpAt, so a case can be "完整" whichever of these two it
                // gets.
                followUpAt.value != null -> "待回访"
                else -> "处理中"
            },
            effectStatus = "未评估",
            completenessStatus = if (pendingPhotos.value.isEmpty()) "待补照片" else if (followUpPlan.value.isBlank() && selectedProductIds.value.isEmpty()) "待补方案" else "完整",
            nextFollowUpAt = followUpAt.value,
            records = listOf(
                AgriServiceRecord(
                    id = UUID.randomUUID().toString(),
                    serviceTime = System.currentTimeMillis(),
                    type = "初次服务",
                    description = symptomDescription.value.trim(),
                    solution = followUpPlan.value.trim(),
                    photos = pendingPhotos.value.map { photo ->
                        AgriServicePhoto(
                            id = UUID.randomUUID().toString(),
                            url = photo.localUri,
                            localUri = photo.localUri,
                            capturedAtDevice = photo.capturedAt,
                            address = AgriServiceAddressFormatter.format(photo.address),
                            addressSource = photo.addressSource,
                            latitude = photo.latitude,
                            longitude = photo.longitude,
                            coordinateType = photo.coordinateType,
                            uploadState = "PENDING",
                            stage = "BEFORE"
                        )
                    },
                    // First non-blank of the field name and the customer's address
                    photoAddress = AgriServiceAddressFormatter.format(
                        listOf(fieldName.value.trim(), customer.address).firstOrNull { it.isNotBlank() }.orEmpty()
                    ),
                    photoTakenAt = photoTakenAt.longValue,
                    productIds = selectedProducts.map { it.id },
                    productNames = selectedProducts.map { it.name },
                    nodeType = "DIAGNOSIS",
                    operatorName = operatorName,
                    severity = severity.value,
                    affectedScope = "${affectedAreaPercent.intValue}%",
                    diagnosis = diagnosis.value.trim(),
                    diagnosisBasis = diagnosisBasis.value.trim(),
                    recommendationItems = selectedProducts.map { product ->
                        AgriServiceProductUsage(
                            id = UUID.randomUUID().toString(),
                            productId = product.id,
                            productName = product.name,
                            unit = product.unit,
                            dosage = dosage.value.trim(),
                            waterVolume = waterVolume.value.trim(),
                            serviceArea = areaMu.value.trim().takeIf { it.isNotBlank() }?.let { "${it}亩" }.orEmpty(),
                            applicationMethod = applicationMethod.value.trim(),
                            safetyIntervalDays = safetyIntervalDays.value.trim().toIntOrNull()
                        )
                    }
                )
            )
        )
        // onSaved receives whatever createCase returns, not caseRecord itself. If createCase
        // throws, the draft is kept and the failure branch runs.
        val savedCase = AgriServiceRepository.createCase(caseRecord)
        AgriServiceDraftStore.clear(context)
        savedCase
    }
        .onSuccess { onSaved(it) }
        .onFailure {
            // saving is set back to false only here; on success this function leaves it unchanged.
            saving.value = false
            // The exception's message is shown when it has one. A null message falls back to the
            // resource string.
            uploadError.value = it.message ?: appString(R.string.auto_l10n_27481fb02141)
        }
}
