/*
 * Uploads locally stored photos of service cases to remote storage and records the outcome of each
 * upload in the repository. Each run scans non-deleted cases for photos that are not deleted, not
 * yet SYNCED and still carry a local URI. On success it stores the remote URL, then deletes the
 * local file. After the pass it rescans and asks WorkManager to retry if any upload failed or a
 * pending local file remains. schedule enqueues a single unique, network-constrained run.
 */
package com.caldaria.merchant.utils

import android.content.Context
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.caldaria.merchant.data.api.ApiStorageService
import com.caldaria.merchant.data.model.AgriServicePhoto
import com.caldaria.merchant.data.repository.AgriServiceMediaStore
import com.caldaria.merchant.data.repository.AgriServiceRepository

class AgriServiceMediaUploadWorker(
    private val context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    override suspend fun doWork(): Result {
        val pending = pendingPhotos()
        // With nothing pending the run succeeds without touching the repository.
        if (pending.isEmpty()) return Result.success()
        var failed = false
        pending.forEach { entry ->
            val localUri = entry.photo.localUri
            // A missing local file is marked FAILED without setting failed, and the rescan's
            // exists check skips it, so it alone never causes a retry.
            if (!AgriServiceMediaStore.exists(localUri)) {
                AgriServiceRepository.updatePhotoUpload(entry.caseId, entry.recordId, entry.photo.id) {
                    it.copy(uploadState = "FAILED")
                }
                return@forEach
            }
            val remoteUrl = ApiStorageService.uploadAgriServiceImage(localUri ?: "", entry.caseId)
            // A null or blank URL from the upload counts as a failed upload.
            if (remoteUrl.isNullOrBlank()) {
                failed = true
                AgriServiceRepository.updatePhotoUpload(entry.caseId, entry.recordId, entry.photo.id) {
                    it.copy(uploadState = "FAILED")
                }
            } else {
                AgriServiceRepository.updatePhotoUpload(entry.caseId, entry.recordId, entry.photo.id) {
                    it.copy(uploadState = "SYNCED", url = remoteUrl, receivedAtServer = System.currentTimeMillis())
                }
                // The local file is deleted only after the record holds the remote URL, so a crash
                // before this line leaves the file for a later run.
                AgriServiceMediaStore.delete(localUri ?: "")
            }
        }
        // Retry while an upload failed or unsynced local files are still present
        val stillPending = pendingPhotos().any { AgriServiceMediaStore.exists(it.photo.localUri) }
        return if (failed || stillPending) Result.retry() else Result.success()
    }

    private fun pendingPhotos(): List<PendingPhoto> {
        // Each entry keeps its case and record ids because updatePhotoUpload needs all three ids.
        // For example, a case with two records that each hold one unsynced photo gives two
        // entries.
        return AgriServiceRepository.getAllCasesUnfiltered()
            .filter { !it.isDeleted }
            .flatMap { case ->
                case.records.flatMap { record ->
                    record.photos
                        .filter { !it.isDeleted && it.uploadState != "SYNCED" && !it.localUri.isNullOrBlank() }
                        .map { photo -> PendingPhoto(case.id, record.id, photo) }
                }
            }
    }

    private data class PendingPhoto(val caseId: String, val recordId: String, val photo: AgriServicePhoto)

    companion object {
        private const val WORK_NAME = "agri_service_media_upload"

        fun schedule(context: Context) {
            val request = OneTimeWorkRequestBuilder<AgriServiceMediaUploadWorker>()
                .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .build()
            // With KEEP, a call made while a run is already enqueued is ignored rather than
            // replacing it.
            WorkManager.getInstance(context).enqueueUniqueWork(WORK_NAME, ExistingWorkPolicy.KEEP, request)
        }
    }
}
