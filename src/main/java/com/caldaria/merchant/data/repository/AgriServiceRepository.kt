/*
 * Keeps agricultural service cases in an in-memory list that is loaded once from shared
 * preferences, and sends every local write through upsert. Upsert replaces or appends the case,
 * saves the whole list, notifies observers, launches a background cloud sync and, when a photo is
 * unsynced, schedules a media upload. Records are edited by copying their case with a new records
 * list, so each record change also bumps the case's updatedAt. Cloud data enters through
 * mergeCloudCases, which resolves conflicts by updatedAt per case, per record and per photo.
 * Deletion is a soft isDeleted flag, so deleted items stay available for merging.
 */
package com.caldaria.merchant.data.repository

import android.util.Log
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.AgriServiceCase
import com.caldaria.merchant.data.model.AgriServicePhoto
import com.caldaria.merchant.data.model.AgriServiceRecord
import com.caldaria.merchant.utils.AgriServiceMediaUploadWorker
import com.caldaria.merchant.utils.SharedPrefsHelper
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object AgriServiceRepository {
    private const val TAG = "AgriServiceRepository"
    private var initialized = false
    /**
     * Nothing here resets this flag, so after one failed load no save happens for the rest of the
     * process.
     */
    private var storageLoadFailed = false
    /**
     * Holds soft-deleted cases and cases of every shop and user; the read methods do the
     * filtering.
     */
    private val cases = CopyOnWriteArrayList<AgriServiceCase>()
    private val observers = CopyOnWriteArrayList<() -> Unit>()
    /**
     * SupervisorJob keeps one failing sync coroutine from cancelling later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    // Serializes cloud uploads so that single-case syncs do not overlap
    private val cloudSyncMutex = Mutex()

    @Synchronized
    fun initialize() {
        if (initialized) return
        val loaded = try {
            SharedPrefsHelper.loadAgriServiceCases()
        } catch (error: Throwable) {
            Log.e(TAG, "加载农技服务本地档案失败，已跳过异常数据", error)
            storageLoadFailed = true
            emptyList()
        }
        // Blank ids are dropped, and for duplicate ids the first loaded case is kept.
        val validCases = loaded
            .filter { it.id.isNotBlank() }
            .distinctBy { it.id }
        cases.clear()
        cases.addAll(validCases)
        initialized = true
    }

    fun addObserver(observer: () -> Unit) {
        initialize()
        observers.add(observer)
    }

    fun removeObserver(observer: () -> Unit) {
        observers.remove(observer)
    }

    fun getAllCases(): List<AgriServiceCase> {
        initialize()
        val shopId = MerchantApplication.getCurrentShopId()
        val userId = MerchantApplication.getCurrentUserId()
        // Cases without a shop/user owner stay visible to the current shop/user
        return cases.filter { case ->
            when {
                case.isDeleted -> false
                !shopId.isNullOrBlank() ->
                    case.shopId == shopId || (case.shopId.isNullOrBlank() && case.userId == userId)
                userId.isNullOrBlank() -> true
                else -> case.userId == userId || case.userId.isNullOrBlank()
            }
        }.sortedByDescending { it.updatedAt }
    }

    /**
     * Includes deleted cases and cases of other shops and users.
     */
    fun getAllCasesUnfiltered(): List<AgriServiceCase> {
        initialize()
        return cases.sortedByDescending { it.updatedAt }
    }

    fun getCase(id: String): AgriServiceCase? {
        initialize()
        return cases.firstOrNull { it.id == id && !it.isDeleted }
    }

    fun createCase(case: AgriServiceCase): AgriServiceCase {
        val now = System.currentTimeMillis()
        // Timestamps are always overwritten with now, a blank id gets a random UUID, and a null
        // owner takes the current session's shop or user.
        val saved = case.copy(
            id = case.id.ifBlank { UUID.randomUUID().toString() },
            shopId = case.shopId ?: MerchantApplication.getCurrentShopId(),
            userId = case.userId ?: MerchantApplication.getCurrentUserId(),
            createdAt = now,
            updatedAt = now
        )
        upsert(saved)
        return saved
    }

    @Synchronized
    fun updateCase(case: AgriServiceCase) {
        // Stamping now makes this edit win in mergeCase over any cloud copy with an older
        // updatedAt.
        upsert(case.copy(updatedAt = System.currentTimeMillis()))
    }

    @Synchronized
    fun addRecord(caseId: String, record: AgriServiceRecord) {
        // An unknown or deleted case makes the call a silent no-op; the same holds for
        // updateRecord.
        val case = getCase(caseId) ?: return
        val now = System.currentTimeMillis()
        val savedRecord = record.copy(
            id = record.id.ifBlank { UUID.randomUUID().toString() },
            updatedAt = maxOf(record.updatedAt, now)
        )
        // distinctBy keeps the first entry, so if the record id already exists the stored record
        // stays and the new one is dropped.
        updateCase(case.copy(records = (case.records + savedRecord).distinctBy { it.id }))
    }

    @Synchronized
    fun updateRecord(caseId: String, recordId: String, transform: (AgriServiceRecord) -> AgriServiceRecord) {
        val case = getCase(caseId) ?: return
        val now = System.currentTimeMillis()
        // The id is forced back to recordId so a transform cannot re-key the record. If no record
        // matches, the case is still saved with a new updatedAt.
        val records = case.records.map { record ->
            if (record.id != recordId) record else transform(record).copy(
                id = recordId,
                updatedAt = now
            )
        }
        updateCase(case.copy(records = records))
    }

    fun replaceRecord(caseId: String, record: AgriServiceRecord) {
        // The current record is ignored, so the passed record replaces it whole, apart from the
        // fresh updatedAt.
        updateRecord(caseId, record.id) { record }
    }

    fun deleteRecord(caseId: String, recordId: String) {
        updateRecord(caseId, recordId) {
            it.copy(isDeleted = true)
        }
    }

    @Synchronized
    fun createOutboundFromExecution(caseId: String, recordId: String): Result<Int> = runCatching {
        val case = getCase(caseId) ?: throw IllegalStateException("服务档案不存在")
        val record = case.activeRecords.firstOrNull { it.id == recordId } ?: throw IllegalStateException("执行记录不存在")
        require(record.nodeType == "EXECUTION") { "只有实际执行节点可以生成出库单" }
        // A usage with a stockRecordId has already been deducted; if every usage has one, the
        // require below fails.
        val usages = record.actualUsageItems.filter { it.stockRecordId.isNullOrBlank() }
        require(usages.isNotEmpty()) { "该执行记录已生成出库流水" }
        usages.forEach { usage ->
            val quantity = usage.quantity?.toInt()
            // Example: 2.0 passes; 2.5 truncates to 2 and 2.0 != 2.5, so it fails; 0 and null
            // fail.
            require(quantity != null && quantity > 0 && usage.quantity == quantity.toDouble()) {
                "${usage.productName}的实际数量必须是大于0的整数"
            }
            require(ProductRepository.getProductById(usage.productId) != null) { "${usage.productName}已不存在" }
        }
        usages.forEach { usage ->
            val quantity = usage.quantity!!.toInt()
            // Each successful deduction is marked and saved at once. If a later usage fails,
            // earlier ones keep their marks and a retry only deducts the rest.
            val success = SimpleStockManager.decreaseStock(
                productId = usage.productId,
                quantity = quantity,
                reason = "农技服务实际使用 - 农技-${case.customerName}",
                orderId = case.id,
                batchNumber = usage.batchNumber?.takeIf { it.isNotBlank() }
            )
            check(success) { "${usage.productName}出库失败" }
            updateRecord(caseId, recordId) { current ->
                current.copy(actualUsageItems = current.actualUsageItems.map {
                    // Example: case "c1", record "r1", usage "u1" gives "agri:c1:r1:u1".
                    if (it.id == usage.id) it.copy(stockRecordId = "agri:$caseId:$recordId:${usage.id}") else it
                })
            }
        }
        // Mark processed usages so they are not deducted again
        updateRecord(caseId, recordId) { current ->
            val processedIds = usages.map { it.id }
            current.copy(actualUsageItems = current.actualUsageItems.map { usage ->
                if (usage.id in processedIds) usage.copy(stockRecordId = "agri:$caseId:$recordId:${usage.id}") else usage
            })
        }
        usages.size
    }

    @Synchronized
    fun updatePhotoUpload(caseId: String, recordId: String, photoId: String, transform: (AgriServicePhoto) -> AgriServicePhoto) {
        // imageUrls is rebuilt from non-deleted photos that have a remoteUrl, so a photo shows up
        // there once its upload sets one.
        updateRecord(caseId, recordId) { record ->
            val photos = record.photos.map { photo -> if (photo.id == photoId) transform(photo) else photo }
            record.copy(imageUrls = photos.filterNot(AgriServicePhoto::isDeleted).mapNotNull(AgriServicePhoto::remoteUrl), photos = photos)
        }
    }

    fun deleteCase(caseId: String) {
        // After deletion getCase returns null, so deleting again does nothing.
        val case = getCase(caseId) ?: return
        upsert(case.copy(updatedAt = System.currentTimeMillis(), isDeleted = true))
    }

    @Synchronized
    fun mergeCloudCases(cloudCases: List<AgriServiceCase>) {
        initialize()
        // Unknown ids are appended as they are. The list is saved and observers notified once
        // after the whole batch, and no cloud sync is launched from here.
        cloudCases.forEach { cloud ->
            val index = cases.indexOfFirst { it.id == cloud.id }
            if (index < 0) cases.add(cloud) else cases[index] = mergeCase(cases[index], cloud)
        }
        saveAndNotify()
    }

    private fun mergeCase(local: AgriServiceCase, cloud: AgriServiceCase): AgriServiceCase {
        // On equal timestamps a cloud deletion wins; a local deletion wins only when it is
        // strictly newer.
        if (cloud.isDeleted && cloud.updatedAt >= local.updatedAt) return cloud
        if (local.isDeleted && local.updatedAt > cloud.updatedAt) return local
        // Example: local updatedAt 100 and cloud 120 take the case fields from cloud and end with
        // updatedAt 120, with records merged from both sides.
        val winner = if (cloud.updatedAt >= local.updatedAt) cloud else local
        // Keyed by record id, so records that exist only locally survive the merge.
        val records = LinkedHashMap<String, AgriServiceRecord>()
        local.records.forEach { records[it.id] = it }
        cloud.records.forEach { cloudRecord ->
            val localRecord = records[cloudRecord.id]
            records[cloudRecord.id] = if (localRecord == null) cloudRecord else mergeRecord(localRecord, cloudRecord)
        }
        return winner.copy(
            records = records.values.sortedBy { it.serviceTime },
            updatedAt = maxOf(local.updatedAt, cloud.updatedAt),
            isDeleted = winner.isDeleted
        )
    }

    private fun mergeRecord(local: AgriServiceRecord, cloud: AgriServiceRecord): AgriServiceRecord {
        // Ties go to the cloud record.
        val cloudWins = cloud.updatedAt >= local.updatedAt
        val winner = if (cloudWins) cloud else local
        val photos = LinkedHashMap<String, AgriServicePhoto>()
        // When photos is empty, displayPhotos is used as the source.
        val localPhotos = local.photos.ifEmpty { local.displayPhotos }
        val cloudPhotos = cloud.photos.ifEmpty { cloud.displayPhotos }
        localPhotos.forEach { photos[it.id] = it }
        // A local photo still waiting for upload wins; otherwise the newer cloud photo keeps the local file reference
        cloudPhotos.forEach { cloudPhoto ->
            val localPhoto = photos[cloudPhoto.id]
            // A cloud-only photo is taken. A local photo that is synced or has no local file
            // yields to a newer cloud photo, keeping its localUri when the cloud photo is live
            // with a remoteUrl. In every other case the local photo is kept.
            photos[cloudPhoto.id] = when {
                localPhoto == null -> cloudPhoto
                (localPhoto.uploadState == "SYNCED" || localPhoto.localUri.isNullOrBlank()) && cloudWins ->
                    if (!cloudPhoto.isDeleted && cloudPhoto.remoteUrl != null) cloudPhoto.copy(localUri = localPhoto.localUri) else cloudPhoto
                else -> localPhoto
            }
        }
        val mergedPhotos = photos.values.toList()
        // imageUrls is rebuilt from the merged photos, so it only lists remote URLs of photos that
        // are not deleted.
        return winner.copy(imageUrls = mergedPhotos.filterNot { it.isDeleted }.mapNotNull { it.remoteUrl }, photos = mergedPhotos, isDeleted = winner.isDeleted)
    }

    private fun upsert(case: AgriServiceCase) {
        initialize()
        val index = cases.indexOfFirst { it.id == case.id }
        if (index >= 0) cases[index] = case else cases.add(case)
        saveAndNotify()
        // The coroutine re-reads the case by id under the mutex, so it sends the latest stored
        // state rather than this captured copy.
        scope.launch {
            cloudSyncMutex.withLock {
                cases.firstOrNull { it.id == case.id }?.let { ApiSyncService.syncSingleAgriServiceCase(it) }
            }
        }
        // Schedule media upload when any photo is not yet synced
        if (case.records.any { record -> record.photos.any { it.uploadState != "SYNCED" } }) {
            // If no application instance is available, no upload is scheduled.
            MerchantApplication.instance?.let { AgriServiceMediaUploadWorker.schedule(it) }
        }
    }

    private fun saveAndNotify() {
        // The stored archive is not overwritten when it could not be loaded.
        if (!storageLoadFailed) SharedPrefsHelper.saveAgriServiceCases(cases)
        // Observers run synchronously on the writing thread, after the save.
        observers.toList().forEach { it() }
    }
}
