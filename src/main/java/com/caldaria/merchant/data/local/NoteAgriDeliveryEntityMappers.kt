/*
 * Converts notes, agricultural service cases and delivery tasks between domain models and local
 * storage entities, in both directions. Nested data is flattened on write: each case becomes a
 * case row plus separate record, photo and product-usage rows, and each task becomes a task row
 * plus proof and item rows. Every child row carries the parent's scope key, its parent ids and its
 * index in the original list. On read, the `toModels` functions group child rows by those keys and
 * sort them by that index to rebuild the nested lists in their original order. String lists are
 * stored as JSON array text and parsed back by the private helpers at the end of the file.
 */
package com.caldaria.merchant.data.local

import com.caldaria.merchant.data.model.AgriServiceCase
import com.caldaria.merchant.data.model.AgriServicePhoto
import com.caldaria.merchant.data.model.AgriServiceProductUsage
import com.caldaria.merchant.data.model.AgriServiceRecord
import com.caldaria.merchant.data.model.DeliveryProofType
import com.caldaria.merchant.data.model.DeliveryTask
import com.caldaria.merchant.data.model.Note
import com.caldaria.merchant.data.model.OrderProductItem
import com.caldaria.merchant.data.model.TaskDeliveryProof
import com.caldaria.merchant.data.model.TaskPriority
import com.caldaria.merchant.data.model.TaskStatus
import org.json.JSONArray

/**
 * The scope key is computed from shopId and userId when the entity is built. `toModel` below does
 * not carry it back into `Note`, so it is recomputed on every write rather than round-tripped.
 */
fun Note.toLocalEntity(): NoteEntity = NoteEntity(
    scopeKey = syncOutboxScopeKey(shopId, userId),
    noteId = id,
    title = title,
    content = content,
    isPinned = isPinned,
    shopId = shopId,
    userId = userId,
    createdAt = createdAt,
    updatedAt = updatedAt,
    isDeleted = isDeleted
)

fun NoteEntity.toModel(): Note = Note(
    id = noteId,
    title = title,
    content = content,
    isPinned = isPinned,
    shopId = shopId,
    userId = userId,
    createdAt = createdAt,
    updatedAt = updatedAt,
    isDeleted = isDeleted
)

/**
 * Returns four flat lists, one per table. Positions restart at zero inside each parent: record
 * positions count within a case, and photo positions count within a record. Usage positions count
 * separately for each kind. For example, a record with two recommendations and three actual usages
 * gives positions 0,1 and 0,1,2, and the rows are told apart by usageKind.
 */
fun List<AgriServiceCase>.toLocalAgriServiceGraph(): AgriServiceEntityGraph {
    val cases = mutableListOf<AgriServiceCaseEntity>()
    val records = mutableListOf<AgriServiceRecordEntity>()
    val photos = mutableListOf<AgriServicePhotoEntity>()
    val usages = mutableListOf<AgriServiceProductUsageEntity>()
    forEach { item ->
        val scopeKey = syncOutboxScopeKey(item.shopId, item.userId)
        cases += AgriServiceCaseEntity(
            scopeKey = scopeKey,
            caseId = item.id,
            customerId = item.customerId,
            customerName = item.customerName,
            customerPhone = item.customerPhone,
            customerAddress = item.customerAddress,
            fieldName = item.fieldName,
            cropName = item.cropName,
            cropVariety = item.cropVariety,
            fieldArea = item.fieldArea,
            growthStage = item.growthStage,
            issueType = item.issueType,
            title = item.title,
            status = item.status,
            workflowStatus = item.workflowStatus,
            effectStatus = item.effectStatus,
            completenessStatus = item.completenessStatus,
            assigneeName = item.assigneeName,
            nextFollowUpAt = item.nextFollowUpAt,
            shopId = item.shopId,
            userId = item.userId,
            createdAt = item.createdAt,
            updatedAt = item.updatedAt,
            isDeleted = item.isDeleted
        )
        // Storing the list index as position is what lets the reverse mapping restore record
        // order, because the read side sorts by it rather than by storage order.
        item.records.forEachIndexed { recordPosition, record ->
            records += AgriServiceRecordEntity(
                scopeKey = scopeKey,
                caseId = item.id,
                recordId = record.id,
                position = recordPosition,
                serviceTime = record.serviceTime,
                type = record.type,
                description = record.description,
                solution = record.solution,
                feedback = record.feedback,
                result = record.result,
                imageUrlsJson = record.imageUrls.toJson(),
                photoAddress = record.photoAddress,
                photoTakenAt = record.photoTakenAt,
                productIdsJson = record.productIds.toJson(),
                productNamesJson = record.productNames.toJson(),
                nodeType = record.nodeType,
                operatorName = record.operatorName,
                severity = record.severity,
                affectedScope = record.affectedScope,
                diagnosis = record.diagnosis,
                diagnosisBasis = record.diagnosisBasis,
                updatedAt = record.updatedAt,
                isDeleted = record.isDeleted
            )
            // Each photo row gets both caseId and recordId, because photos are grouped on read by
            // the triple of scope key, case id and record id.
            record.photos.forEachIndexed { photoPosition, photo ->
                photos += AgriServicePhotoEntity(
                    scopeKey = scopeKey,
                    caseId = item.id,
                    recordId = record.id,
                    photoId = photo.id,
                    position = photoPosition,
                    url = photo.url,
                    capturedAtDevice = photo.capturedAtDevice,
                    receivedAtServer = photo.receivedAtServer,
                    address = photo.address,
                    addressSource = photo.addressSource,
                    latitude = photo.latitude,
                    longitude = photo.longitude,
                    coordinateType = photo.coordinateType,
                    localUri = photo.localUri,
                    uploadState = photo.uploadState,
                    isDeleted = photo.isDeleted,
                    stage = photo.stage
                )
            }
            // "RECOMMENDATION" must match the literal filtered in `toModels`. A usage written with
            // any other kind string is stored but never returned.
            record.recommendationItems.forEachIndexed { usagePosition, usage ->
                usages += usage.toEntity(scopeKey, item.id, record.id, "RECOMMENDATION", usagePosition)
            }
            // Actual usages share the same table and the same parent keys as recommendations. Only
            // this kind string separates the two lists when they are read back.
            record.actualUsageItems.forEachIndexed { usagePosition, usage ->
                usages += usage.toEntity(scopeKey, item.id, record.id, "ACTUAL", usagePosition)
            }
        }
    }
    return AgriServiceEntityGraph(cases, records, photos, usages)
}

/**
 * Builds lookup maps once, so each case and record is resolved without rescanning all rows. A case
 * with no matching records gets an empty list through `orEmpty`. Record, photo or usage rows whose
 * parents are absent from `cases` never appear in the output.
 */
fun AgriServiceEntityGraph.toModels(): List<AgriServiceCase> {
    val recordsByCase = records.groupBy { it.scopeKey to it.caseId }
    val photosByRecord = photos.groupBy { Triple(it.scopeKey, it.caseId, it.recordId) }
    val usagesByRecord = usages.groupBy { Triple(it.scopeKey, it.caseId, it.recordId) }
    // Output order follows the order of `cases` as given. Only the nested lists are re-sorted, by
    // position.
    return cases.map { item ->
        val modelRecords = recordsByCase[item.scopeKey to item.caseId].orEmpty()
            .sortedBy { it.position }
            .map { record ->
                val key = Triple(record.scopeKey, record.caseId, record.recordId)
                // The same triple key selects photos and usages. Usages are split by filtering
                // usageKind, then each subset is sorted by position on its own, matching how
                // positions were assigned per kind on write.
                AgriServiceRecord(
                    id = record.recordId,
                    serviceTime = record.serviceTime,
                    type = record.type,
                    description = record.description,
                    solution = record.solution,
                    feedback = record.feedback,
                    result = record.result,
                    imageUrls = record.imageUrlsJson.toStringList(),
                    photos = photosByRecord[key].orEmpty().sortedBy { it.position }.map { it.toModel() },
                    photoAddress = record.photoAddress,
                    photoTakenAt = record.photoTakenAt,
                    productIds = record.productIdsJson.toStringList(),
                    productNames = record.productNamesJson.toStringList(),
                    nodeType = record.nodeType,
                    operatorName = record.operatorName,
                    severity = record.severity,
                    affectedScope = record.affectedScope,
                    diagnosis = record.diagnosis,
                    diagnosisBasis = record.diagnosisBasis,
                    recommendationItems = usagesByRecord[key].orEmpty().filter { it.usageKind == "RECOMMENDATION" }.sortedBy { it.position }.map { it.toModel() },
                    actualUsageItems = usagesByRecord[key].orEmpty().filter { it.usageKind == "ACTUAL" }.sortedBy { it.position }.map { it.toModel() },
                    updatedAt = record.updatedAt,
                    isDeleted = record.isDeleted
                )
            }
        AgriServiceCase(
            id = item.caseId,
            customerId = item.customerId,
            customerName = item.customerName,
            customerPhone = item.customerPhone,
            customerAddress = item.customerAddress,
            fieldName = item.fieldName,
            cropName = item.cropName,
            cropVariety = item.cropVariety,
            fieldArea = item.fieldArea,
            growthStage = item.growthStage,
            issueType = item.issueType,
            title = item.title,
            status = item.status,
            workflowStatus = item.workflowStatus,
            effectStatus = item.effectStatus,
            completenessStatus = item.completenessStatus,
            assigneeName = item.assigneeName,
            nextFollowUpAt = item.nextFollowUpAt,
            records = modelRecords,
            shopId = item.shopId,
            userId = item.userId,
            createdAt = item.createdAt,
            updatedAt = item.updatedAt,
            isDeleted = item.isDeleted
        )
    }
}

/**
 * The scope key is built from the shop alone, with null for the user. So every task of a shop
 * shares one key regardless of driver. Status and priority are stored by enum name and parsed back
 * with `fromString` in `toModels`.
 */
fun List<DeliveryTask>.toLocalDeliveryTaskGraph(): DeliveryTaskEntityGraph {
    val tasks = mutableListOf<DeliveryTaskEntity>()
    val proofs = mutableListOf<DeliveryTaskProofEntity>()
    val items = mutableListOf<DeliveryTaskItemEntity>()
    forEach { item ->
        val scopeKey = syncOutboxScopeKey(item.shopId, null)
        tasks += DeliveryTaskEntity(
            scopeKey = scopeKey,
            taskId = item.id,
            taskNumber = item.taskNumber,
            shopId = item.shopId,
            driverId = item.driverId,
            driverName = item.driverName,
            driverPhone = item.driverPhone,
            customerName = item.customerName,
            customerPhone = item.customerPhone,
            customerAddress = item.customerAddress,
            status = item.status.name,
            priority = item.priority.name,
            orderIdsJson = item.orderIds.toJson(),
            batchIdsJson = item.batchIds.toJson(),
            scheduledDate = item.scheduledDate,
            scheduledTime = item.scheduledTime,
            notes = item.notes,
            createdAt = item.createdAt,
            publishedAt = item.publishedAt,
            acceptedAt = item.acceptedAt,
            completedAt = item.completedAt,
            updatedAt = item.updatedAt
        )
        // Proof positions are list indexes within the task; `toModels` sorts proofs by them to
        // restore order.
        item.deliveryProofs.forEachIndexed { proofPosition, proof ->
            proofs += DeliveryTaskProofEntity(
                scopeKey = scopeKey,
                taskId = item.id,
                proofId = proof.id,
                position = proofPosition,
                type = proof.type.name,
                imageUri = proof.imageUri,
                imageUrl = proof.imageUrl,
                description = proof.description,
                uploadedBy = proof.uploadedBy,
                uploadedByName = proof.uploadedByName,
                location = proof.location,
                createdAt = proof.createdAt
            )
        }
        // itemKey combines position, item id and product id. For example, index 2 with id "a" and
        // productId "p" gives "2:a:p". Because the index is included, two items with identical ids
        // and product ids in one task still get distinct keys.
        item.batchItems.forEachIndexed { itemPosition, product ->
            items += DeliveryTaskItemEntity(
                scopeKey = scopeKey,
                taskId = item.id,
                itemKey = "$itemPosition:${product.id}:${product.productId}",
                position = itemPosition,
                itemId = product.id,
                productId = product.productId,
                productName = product.productName,
                quantity = product.quantity,
                unit = product.unit,
                price = product.price,
                subTotal = product.subTotal,
                specification = product.specification,
                weight = product.weight,
                imageUrl = product.imageUrl
            )
        }
    }
    return DeliveryTaskEntityGraph(tasks, proofs, items)
}

/**
 * Proofs and items are grouped by the pair of scope key and task id, the same pair used when they
 * were written. A task with no stored proofs or items gets empty lists.
 */
fun DeliveryTaskEntityGraph.toModels(): List<DeliveryTask> {
    val proofsByTask = proofs.groupBy { it.scopeKey to it.taskId }
    val itemsByTask = items.groupBy { it.scopeKey to it.taskId }
    return tasks.map { task ->
        val taskKey = task.scopeKey to task.taskId
        DeliveryTask(
            id = task.taskId,
            taskNumber = task.taskNumber,
            shopId = task.shopId,
            driverId = task.driverId,
            driverName = task.driverName,
            driverPhone = task.driverPhone,
            customerName = task.customerName,
            customerPhone = task.customerPhone,
            customerAddress = task.customerAddress,
            status = TaskStatus.fromString(task.status),
            priority = TaskPriority.fromString(task.priority),
            orderIds = task.orderIdsJson.toStringList(),
            batchIds = task.batchIdsJson.toStringList(),
            scheduledDate = task.scheduledDate,
            scheduledTime = task.scheduledTime,
            notes = task.notes,
            createdAt = task.createdAt,
            publishedAt = task.publishedAt,
            acceptedAt = task.acceptedAt,
            completedAt = task.completedAt,
            updatedAt = task.updatedAt,
            deliveryProofs = proofsByTask[taskKey].orEmpty().sortedBy { it.position }.map { it.toModel() },
            batchItems = itemsByTask[taskKey].orEmpty().sortedBy { it.position }.map { it.toModel() }
        )
    }
}

/**
 * The parent ids, the usage kind and the position come from the caller rather than from the usage
 * model. The same usage can therefore be stored under either kind with its own per-kind index.
 */
private fun AgriServiceProductUsage.toEntity(
    scopeKey: String,
    caseId: String,
    recordId: String,
    usageKind: String,
    position: Int
): AgriServiceProductUsageEntity = AgriServiceProductUsageEntity(
    scopeKey = scopeKey,
    caseId = caseId,
    recordId = recordId,
    usageKind = usageKind,
    usageId = id,
    position = position,
    productId = productId,
    productName = productName,
    quantity = quantity,
    unit = unit,
    dosage = dosage,
    waterVolume = waterVolume,
    serviceArea = serviceArea,
    applicationMethod = applicationMethod,
    batchNumber = batchNumber,
    safetyIntervalDays = safetyIntervalDays,
    notes = notes,
    stockRecordId = stockRecordId
)

/**
 * Rebuilds a photo without its case id, record id or position. Those fields only serve grouping
 * and sorting in `toModels`.
 */
private fun AgriServicePhotoEntity.toModel(): AgriServicePhoto = AgriServicePhoto(
    id = photoId,
    url = url,
    capturedAtDevice = capturedAtDevice,
    receivedAtServer = receivedAtServer,
    address = address,
    addressSource = addressSource,
    latitude = latitude,
    longitude = longitude,
    coordinateType = coordinateType,
    localUri = localUri,
    uploadState = uploadState,
    isDeleted = isDeleted,
    stage = stage
)

private fun AgriServiceProductUsageEntity.toModel(): AgriServiceProductUsage = AgriServiceProductUsage(
    id = usageId,
    productId = productId,
    productName = productName,
    quantity = quantity,
    unit = unit,
    dosage = dosage,
    waterVolume = waterVolume,
    serviceArea = serviceArea,
    applicationMethod = applicationMethod,
    batchNumber = batchNumber,
    safetyIntervalDays = safetyIntervalDays,
    notes = notes,
    stockRecordId = stockRecordId
)

/**
 * `valueOf` throws for a name that is not a `DeliveryProofType` constant. `runCatching` turns that
 * into DELIVERY_PHOTO, so an unrecognised stored type still yields a proof rather than failing the
 * whole task list.
 */
private fun DeliveryTaskProofEntity.toModel(): TaskDeliveryProof = TaskDeliveryProof(
    id = proofId,
    taskId = taskId,
    type = runCatching { DeliveryProofType.valueOf(type) }.getOrDefault(DeliveryProofType.DELIVERY_PHOTO),
    imageUri = imageUri,
    imageUrl = imageUrl,
    description = description,
    uploadedBy = uploadedBy,
    uploadedByName = uploadedByName,
    location = location,
    createdAt = createdAt
)

/**
 * Drops itemKey and position, which exist only for storage and ordering.
 */
private fun DeliveryTaskItemEntity.toModel(): OrderProductItem = OrderProductItem(
    id = itemId,
    productId = productId,
    productName = productName,
    quantity = quantity,
    unit = unit,
    price = price,
    subTotal = subTotal,
    specification = specification,
    weight = weight,
    imageUrl = imageUrl
)

/**
 * Writes the list as a JSON array string, for example ["a","b"] becomes `["a","b"]`. An empty list
 * becomes `[]`, which `toStringList` reads back as an empty list.
 */
private fun List<String>.toJson(): String = JSONArray(this).toString()

// Blank entries and literal "null" strings are dropped; malformed JSON yields an empty list.
private fun String.toStringList(): List<String> = runCatching {
    // Blank entries do not survive a round trip through `toJson`. For example, ["a",""] is stored
    // with both elements but reads back as ["a"].
    val array = JSONArray(this)
    buildList {
        for (index in 0 until array.length()) {
            // `optString` returns the text form of non-string elements. So a stored array
            // `[1,"x"]` yields ["1","x"] rather than skipping the number.
            val item = array.optString(index)
            if (item.isNotBlank() && item != "null") add(item)
        }
    }
}.getOrDefault(emptyList())
