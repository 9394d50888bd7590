/*
 * Keeps every note, including soft-deleted ones and those of other shops, in one in-memory list
 * that is filled once from SharedPrefsHelper. Public methods initialize before reading, either
 * directly or through upsertNote. Each local change goes through upsertNote, which saves the whole
 * list, calls every observer and starts a background push to ApiSyncService. Cloud and restored
 * data arrive through replaceNotesForShop, restoreNotesForShop and mergeCloudNotes, which also
 * save and notify but do not push. Readers filter and sort a fresh copy, so the stored order only
 * matters for duplicate handling.
 */
package com.caldaria.merchant.data.repository

import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.data.api.ApiSyncService
import com.caldaria.merchant.data.model.Note
import com.caldaria.merchant.utils.SharedPrefsHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import java.util.UUID

/**
 * 笔记仓库（单实例）
 * 负责笔记的增删改查和本地持久化
 * 同时支持云端同步
 */
object NoteRepository {

    private val notes = mutableListOf<Note>()
    private val observers = mutableListOf<() -> Unit>()
    /**
     * Once set, initialize returns at once, so later calls never reload prefs over in-memory
     * edits.
     */
    private var isInitialized = false

    fun initialize() {
        if (isInitialized) return
        notes.clear()
        // Pinned first, then newest, and distinctBy keeps the first copy per id: with two unpinned
        // copies of id A at updatedAt 5 and 9, the one at 9 survives.
        notes.addAll(
            SharedPrefsHelper.loadNotes()
                .sortedWith(compareByDescending<Note> { it.isPinned }.thenByDescending { it.updatedAt })
                .distinctBy { it.id }
        )
        isInitialized = true
    }

    fun addObserver(observer: () -> Unit) {
        initialize()
        observers.add(observer)
    }

    fun removeObserver(observer: () -> Unit) {
        observers.remove(observer)
    }

    /**
     * 获取笔记列表（当前店铺）
     */
    fun getAllNotes(): List<Note> {
        initialize()
        val shopId = MerchantApplication.getCurrentShopId()
        val userId = MerchantApplication.getCurrentUserId()
        // With a shop id, the result is that shop's notes plus shopless notes of the current user.
        // With only a user id, it is that user's notes plus notes with no user. With neither,
        // every non-deleted note is returned.
        return notes
            .filter { note ->
                !note.isDeleted &&
                when {
                    !shopId.isNullOrBlank() ->
                        note.shopId == shopId || (note.shopId.isNullOrBlank() && !userId.isNullOrBlank() && note.userId == userId)
                    !userId.isNullOrBlank() -> note.userId == userId || note.userId.isNullOrBlank()
                    else -> true
                }
            }
            .sortedWith(compareByDescending<Note> { it.isPinned }.thenByDescending { it.updatedAt })
            .distinctBy { it.id }
    }

    /**
     * 获取所有笔记（含其他用户）
     */
    fun getAllNotesUnfiltered(): List<Note> {
        initialize()
        // Deleted notes are kept here and pinning is ignored; only recency orders the result.
        return notes.sortedByDescending { it.updatedAt }.distinctBy { it.id }
    }

    fun getNote(id: String): Note? {
        initialize()
        return notes.find { it.id == id }
    }

    /**
     * 创建新笔记
     */
    fun createNote(title: String, content: String): Note {
        val now = System.currentTimeMillis()
        val note = Note(
            id = UUID.randomUUID().toString(),
            title = title.trim(),
            content = content.trim(),
            shopId = MerchantApplication.getCurrentShopId(),
            userId = MerchantApplication.getCurrentUserId(),
            createdAt = now,
            updatedAt = now
        )
        upsertNote(note)
        return note
    }

    /**
     * 更新笔记
     */
    fun updateNote(note: Note) {
        // Only null owner fields are filled from the current session; blank strings are kept as
        // they are.
        val updated = note.copy(
            title = note.title.trim(),
            content = note.content.trim(),
            shopId = note.shopId ?: MerchantApplication.getCurrentShopId(),
            userId = note.userId ?: MerchantApplication.getCurrentUserId(),
            updatedAt = System.currentTimeMillis()
        )
        upsertNote(updated)
    }

    /**
     * 切换笔记固定状态
     */
    fun togglePinned(noteId: String) {
        val note = getNote(noteId) ?: return
        updateNote(note.copy(isPinned = !note.isPinned))
    }

    fun setPinned(noteId: String, pinned: Boolean) {
        val note = getNote(noteId) ?: return
        // Skipping equal values avoids bumping updatedAt, saving and syncing when nothing changes.
        if (note.isPinned != pinned) updateNote(note.copy(isPinned = pinned))
    }

    // Pushes this shop's notes, deleted ones included, to the cloud, which keeps the newer copy.
    suspend fun syncNotes() {
        val shopId = MerchantApplication.getCurrentShopId()
        // A null current shop pushes every note; otherwise shopless notes are pushed too.
        getAllNotesUnfiltered()
            .filter { shopId == null || it.shopId == null || it.shopId == shopId }
            .forEach { ApiSyncService.syncSingleNote(it) }
    }

    /**
     * 删除笔记（软删除）
     */
    fun deleteNote(noteId: String) {
        val note = getNote(noteId) ?: return
        // 软删除：标记为已删除，保留数据用于同步到云端
        val deletedNote = note.copy(
            isDeleted = true,
            updatedAt = System.currentTimeMillis()
        )
        // The tombstone is saved and synced like any edit, and getAllNotes hides it.
        upsertNote(deletedNote)
    }

    /**
     * 从云端加载笔记数据
     */
    fun replaceNotesForShop(shopId: String?, cloudNotes: List<Note>) {
        initialize()
        val userId = MerchantApplication.getCurrentUserId()
        // Blank owners are filled from the arguments, then newest-first sorting lets distinctBy
        // keep the latest copy of each id.
        val normalized = cloudNotes
            .map {
                it.copy(
                    shopId = if (it.shopId.isNullOrBlank()) shopId else it.shopId,
                    userId = if (it.userId.isNullOrBlank()) userId else it.userId
                )
            }
            .sortedByDescending { it.updatedAt }
            .distinctBy { it.id }
        normalized.forEach { incoming ->
            val index = notes.indexOfFirst { it.id == incoming.id }
            if (index >= 0) {
                // Using >= lets the cloud win ties: local 100 vs incoming 100 is replaced,
                // incoming 90 is ignored.
                if (incoming.updatedAt >= notes[index].updatedAt) {
                    notes[index] = incoming
                }
            } else {
                notes.add(incoming)
            }
        }
        saveAndNotify()
    }

    /**
     * 用恢复的数据替换当前店铺（或当前用户）的笔记
     */
    fun restoreNotesForShop(shopId: String?, restoredNotes: List<Note>) {
        initialize()
        val userId = MerchantApplication.getCurrentUserId()
        // The shop case removes the same set getAllNotes shows, apart from deleted notes. The
        // user-only case removes just that user's shopless notes, and with neither it removes
        // notes that have no owner.
        notes.removeAll { note ->
            when {
                !shopId.isNullOrBlank() -> note.shopId == shopId || (note.shopId.isNullOrBlank() && !userId.isNullOrBlank() && note.userId == userId)
                !userId.isNullOrBlank() -> (note.shopId.isNullOrBlank() && note.userId == userId)
                else -> note.shopId.isNullOrBlank() && note.userId.isNullOrBlank()
            }
        }
        // Restored notes go in without any updatedAt comparison.
        notes.addAll(
            restoredNotes
                .map {
                    it.copy(
                        shopId = if (it.shopId.isNullOrBlank()) shopId else it.shopId,
                        userId = if (it.userId.isNullOrBlank()) userId else it.userId
                    )
                }
                .distinctBy { it.id }
        )
        saveAndNotify()
    }

    /**
     * Unlike replaceNotesForShop, incoming notes keep their owner fields as given and are not
     * deduplicated among themselves.
     */
    fun mergeCloudNotes(cloudNotes: List<Note>) {
        initialize()
        cloudNotes.forEach { incoming ->
            val index = notes.indexOfFirst { it.id == incoming.id }
            if (index >= 0) {
                if (incoming.updatedAt >= notes[index].updatedAt) {
                    notes[index] = incoming
                }
            } else {
                notes.add(incoming)
            }
        }
        saveAndNotify()
    }

    private fun upsertNote(note: Note) {
        initialize()
        val index = notes.indexOfFirst { it.id == note.id }
        if (index >= 0) {
            // Replaces the stored note without checking timestamps; the caller's copy always wins.
            notes[index] = note
        } else {
            notes.add(note)
        }
        saveAndNotify()

        // 后台同步到云端
        GlobalScope.launch(Dispatchers.IO) {
            // The push is launched and not awaited, so callers return before it finishes.
            ApiSyncService.syncSingleNote(note)
        }
    }

    private fun saveAndNotify() {
        // Writes the full list, deleted notes included, then runs observers synchronously on the
        // caller's thread.
        SharedPrefsHelper.saveNotes(notes)
        observers.forEach { it() }
    }
}
