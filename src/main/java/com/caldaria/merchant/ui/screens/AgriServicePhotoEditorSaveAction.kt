/*
 * Handles the save tap for the photo editor. It raises the saving flag, clears any old error, then
 * writes the edited photos into the record through the repository. On success it closes the
 * editor. On failure it lowers the flag so the button can be used again and shows an error
 * message.
 */
package com.caldaria.merchant.ui.screens

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState
import com.caldaria.merchant.R
import com.caldaria.merchant.data.model.AgriServiceCase
import com.caldaria.merchant.data.model.AgriServicePhoto
import com.caldaria.merchant.data.model.AgriServiceRecord
import com.caldaria.merchant.data.repository.AgriServiceRepository
import com.caldaria.merchant.utils.appString

private class AgriServicePhotoEditorSaveAction(
        private val thisColumn: ColumnScope,
        private val saving: MutableState<Boolean>,
        private val saveError: MutableState<String?>,
        private val serviceCase: AgriServiceCase,
        private val record: AgriServiceRecord,
        private val allPhotos: MutableState<List<AgriServicePhoto>>,
        private val onDismiss: () -> Unit
    ) : Function0<Unit> {
        override fun invoke() {
            saving.value = true
            saveError.value = null

            // runCatching catches any exception thrown by updateRecord, and the result then goes
            // to exactly one of the two branches below.
            runCatching {
                AgriServiceRepository.updateRecord(serviceCase.id, record.id) {
                    // photoUrls keeps only non-deleted photos that have a remoteUrl, while photos
                    // stores the whole list, deleted ones included.
                    it.copy(
                        photoUrls = allPhotos.value.filterNot(AgriServicePhoto::isDeleted).mapNotNull { photo -> photo.remoteUrl },
                        photos = allPhotos.value
                    )
                }
            }.onSuccess {
                onDismiss()
            }.onFailure {
                saving.value = false
                // A fallback string from resources is shown when the exception carries no message.
                saveError.value = it.message ?: appString(R.string.auto_l10n_f8a88e694390)
            }
        }
    }
