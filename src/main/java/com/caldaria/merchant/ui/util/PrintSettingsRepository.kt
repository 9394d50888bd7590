/*
 * Stores print settings per shop as Gson JSON in private SharedPreferences, keyed by the current
 * shop id. The Bluetooth block is also written under one device-wide key, and on read that copy
 * replaces the shop's own. Every read goes through a schema check, a merge with the default paper
 * profiles and sanitized(). Every write sanitizes and then writes both keys. The seal helpers and
 * the reset helpers read, change and write back through that same pair. resolveOrderPrintConfig
 * layers an optional override over the stored settings.
 */
package com.caldaria.merchant.ui.util

import android.content.Context
import android.net.Uri
import com.caldaria.merchant.MerchantApplication
import com.caldaria.merchant.R
import com.caldaria.merchant.utils.appString
import com.google.gson.Gson
import java.io.File

object PrintSettingsRepository {
    private const val PREFS = "heji_print_settings"
    private const val DEVICE_KEY = "device_bluetooth"
    private val gson = Gson()

    private fun prefs(context: Context) = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    /**
     * With no current shop, all reads and writes share the key "shop_default".
     */
    private fun shopKey() = "shop_${MerchantApplication.getCurrentShopId() ?: "default"}"

    fun getSettings(context: Context): PrintSettings {
        val defaults = PrintSettings()
        // Missing or unparsable JSON silently yields defaults rather than throwing.
        val existing = runCatching { prefs(context).getString(shopKey(), null)?.let { gson.fromJson(it, PrintSettings::class.java) } }.getOrNull() ?: defaults
        val sharedBluetooth = runCatching { prefs(context).getString(DEVICE_KEY, null)?.let { gson.fromJson(it, BluetoothPrintSettings::class.java) } }.getOrNull()
        return runCatching {
            // Settings stored with another schema version are replaced by defaults.
            val migrated = if (existing.schemaVersion == 1) existing else defaults
            sanitized(migrated.copy(
                schemaVersion = 1,
                paperProfiles = defaultPaperProfiles() + migrated.paperProfiles,
                bluetooth = sharedBluetooth ?: migrated.bluetooth
            ))
        }.getOrDefault(defaults)
    }

    /**
     * Writes are asynchronous via apply(), so a read right after sees the in-memory values.
     */
    fun updateSettings(context: Context, settings: PrintSettings) {
        val sanitized = sanitized(settings)
        prefs(context).edit()
            .putString(shopKey(), gson.toJson(sanitized))
            .putString(DEVICE_KEY, gson.toJson(sanitized.bluetooth))
            .apply()
    }

    /**
     * Returns null if any step fails, including an unreadable source, in which case settings are
     * left unchanged.
     */
    fun saveElectronicSeal(context: Context, source: Uri): PrintSettings? = runCatching {
        val shopId = MerchantApplication.getCurrentShopId() ?: "default"
        val mime = context.contentResolver.getType(source).orEmpty()
        // An unknown or empty MIME type gets a webp extension. Only types containing "png" keep
        // png.
        val extension = if (mime.contains("png", true)) "png" else "webp"
        val directory = File(context.filesDir, "print_seals").apply { mkdirs() }
        // Earlier seals for this shop are deleted once the new one is saved, so only the newest
        // file remains. The timestamp keeps each new name distinct.
        val target = File(directory, "seal_${shopId}_${System.currentTimeMillis()}.$extension")
        context.contentResolver.openInputStream(source)?.use { input ->
            target.outputStream().use { output -> input.copyTo(output) }
        } ?: error("Unable to read seal image")
        // Settings are reloaded here so the seal fields are the only change written back.
        val current = getSettings(context)
        val updated = current.copy(
            content = current.content.copy(
                showElectronicSeal = true,
                electronicSealImageUri = Uri.fromFile(target).toString()
            )
        )
        updateSettings(context, updated)
        // Cleanup runs only after the settings point at the new file. The trailing underscore in
        // the prefix keeps shop "1" from deleting "seal_12_…" files.
        directory.listFiles { file -> file.name.startsWith("seal_${shopId}_") && file != target }?.forEach { it.delete() }
        updated
    }.getOrNull()

    fun removeElectronicSeal(context: Context): PrintSettings {
        val current = getSettings(context)
        // Only file: URIs are deleted. A failed delete is ignored and the fields are still
        // cleared.
        current.content.electronicSealImageUri?.takeIf { it.startsWith("file:") }?.let { runCatching { File(Uri.parse(it).path.orEmpty()).delete() } }
        val updated = current.copy(content = current.content.copy(showElectronicSeal = false, electronicSealImageUri = null))
        updateSettings(context, updated)
        return updated
    }

    fun getPaperProfile(context: Context, format: PrintPaperFormat): PaperProfile = getSettings(context).paperProfiles[format.name] ?: defaultPaperProfile(format)

    fun resetPaperProfile(context: Context, format: PrintPaperFormat): PrintSettings {
        val current = getSettings(context)
        // Replaces only this format's entry. The other profiles keep their stored values.
        val updated = current.copy(paperProfiles = current.paperProfiles + (format.name to defaultPaperProfile(format)))
        updateSettings(context, updated)
        return updated
    }

    /**
     * Writes fresh defaults, which also resets the device-wide Bluetooth entry.
     */
    fun resetAll(context: Context): PrintSettings = PrintSettings().also { updateSettings(context, it) }

    fun resolveOrderPrintConfig(
        context: Context,
        override: PrintConfigOverride? = null,
        forPdf: Boolean = false
    ): ResolvedPrintConfig {
        val settings = getSettings(context)
        // The override paper wins. Otherwise PDF output uses the PDF paper and other output uses
        // the system default.
        val paper = override?.paperFormat ?: if (forPdf) settings.pdf.paperFormat else settings.defaultSystemPaper
        val bluetoothFormat = override?.bluetoothFormat ?: settings.bluetooth.format
        // A device is built only when an address is stored. A missing name falls back to a string
        // resource.
        val selectedBluetoothDevice = settings.bluetooth.printerAddress?.let { address ->
            BluetoothPrinterDevice(
                name = settings.bluetooth.printerName ?: appString(R.string.auto_l10n_47505f07a973),
                address = address
            )
        }
        return ResolvedPrintConfig(
            outputMode = override?.outputMode ?: settings.defaultOutputMode,
            paperFormat = paper,
            paperProfile = settings.paperProfiles[paper.name] ?: defaultPaperProfile(paper),
            content = settings.content,
            pdf = settings.pdf,
            bluetooth = settings.bluetooth,
            bluetoothFormat = bluetoothFormat,
            bluetoothDevice = override?.bluetoothDevice ?: selectedBluetoothDevice
        )
    }

    /**
     * Runs on every read and write. Margins clamp to 2–20 mm (25
     * becomes 20) and font scale to 85–125%. PDF paper is A5, otherwise A4. Receipt content
     * defaults when null, and its QR size is clamped to 104–184 dots.
     */
    private fun sanitized(src: PrintSettings) = src.copy(
        defaultSystemPaper = src.defaultSystemPaper,
        paperProfiles = src.paperProfiles.mapValues { (_, profile) ->
            profile.copy(
                marginTopMm = profile.marginTopMm.coerceIn(2, 20),
                marginBottomMm = profile.marginBottomMm.coerceIn(2, 20),
                marginLeftMm = profile.marginLeftMm.coerceIn(2, 20),
                marginRightMm = profile.marginRightMm.coerceIn(2, 20),
                fontScalePercent = profile.fontScalePercent.coerceIn(85, 125)
            )
        },
        pdf = src.pdf.copy(
            paperFormat = if (src.pdf.paperFormat == PrintPaperFormat.A5) PrintPaperFormat.A5 else PrintPaperFormat.A4
        ),
        bluetooth = src.bluetooth.copy(
            lineWidth58 = src.bluetooth.lineWidth58.coerceIn(28, 36),
            lineWidth80 = src.bluetooth.lineWidth80.coerceIn(42, 52),
            feedLines = src.bluetooth.feedLines.coerceIn(2, 8),
            copies = src.bluetooth.copies.coerceIn(1, 5),
            receiptContent = src.bluetooth.effectiveReceiptContent().let { receipt ->
                receipt.copy(
                    qrCodeSizeDots = receipt.qrCodeSizeDots.coerceIn(104, 184)
                )
            }
        )
    )
}
