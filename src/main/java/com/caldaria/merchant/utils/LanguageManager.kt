/*
 * Tracks the app's chosen language as a process-wide singleton and exposes it as a StateFlow. It
 * also saves the choice to shared preferences and pushes it to the platform per-app locale:
 * LocaleManager on API 33 and above, AppCompatDelegate below. At construction the language is
 * taken from the system per-app locale first, then from the stored preference, and defaults to
 * Chinese. Companion helpers map the current language to a Locale and apply it. They either change
 * a context's resources in place or build a configuration context that is cached per language.
 */
package com.caldaria.merchant.utils

import android.app.LocaleManager
import android.content.Context
import android.content.res.Configuration
import android.os.LocaleList
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.LocaleListCompat
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Language manager for multi-language support
 */
class LanguageManager private constructor(context: Context) {

    private val appContext = context.applicationContext
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * Declared after appContext and prefs because loadLanguage reads both during construction, and
     * property initializers run in order.
     */
    private val _currentLanguage = MutableStateFlow(loadLanguage())
    val currentLanguage: StateFlow<AppLanguage> = _currentLanguage.asStateFlow()

    // Prefers the per-app locale set in the system, falling back to the stored preference.
    private fun loadLanguage(): AppLanguage {
        val systemTag = if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            appContext.getSystemService(LocaleManager::class.java)
                ?.applicationLocales
                ?.takeIf { !it.isEmpty }
                ?.get(0)
                ?.language
        } else {
            AppCompatDelegate.getApplicationLocales()
                .takeIf { !it.isEmpty }
                ?.get(0)
                ?.language
        }
        // Only the language subtag is used, so a system locale of "mn-Mong" reaches fromCode as
        // "mn".
        if (!systemTag.isNullOrBlank()) {
            return AppLanguage.fromCode(systemTag)
        }
        // The Elvis covers the nullable platform return type, so Chinese is the default in both
        // paths.
        val languageCode = prefs.getString(KEY_LANGUAGE, AppLanguage.CHINESE.code) ?: AppLanguage.CHINESE.code
        return AppLanguage.fromCode(languageCode)
    }

    /**
     * The flow is updated first so collectors react at once; commit writes the preference
     * synchronously before the platform locale changes.
     */
    fun setLanguage(language: AppLanguage) {
        _currentLanguage.value = language
        prefs.edit().putString(KEY_LANGUAGE, language.code).commit()
        // These tags must stay in step with getLocale so that platform resources and this class's
        // Locale agree.
        val localeTags = when (language) {
            AppLanguage.CHINESE -> "zh-CN"
            AppLanguage.UYGHUR -> "ug"
            AppLanguage.MONGOLIAN -> "mn-Mong"
            AppLanguage.KAZAKH -> "kk"
        }
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            appContext.getSystemService(LocaleManager::class.java)
                ?.applicationLocales = LocaleList.forLanguageTags(localeTags)
        } else {
            AppCompatDelegate.setApplicationLocales(LocaleListCompat.forLanguageTags(localeTags))
        }
    }

    fun getLocale(): Locale {
        return when (_currentLanguage.value) {
            AppLanguage.CHINESE -> Locale.SIMPLIFIED_CHINESE
            AppLanguage.UYGHUR -> Locale("ug")
            AppLanguage.MONGOLIAN -> Locale.forLanguageTag("mn-Mong")
            AppLanguage.KAZAKH -> Locale("kk")
        }
    }

    /**
     * Only Uyghur counts as right-to-left; every other language gives false.
     */
    fun isRtl(): Boolean {
        return _currentLanguage.value == AppLanguage.UYGHUR
    }

    companion object {
        private const val PREFS_NAME = "language_preferences"
        private const val KEY_LANGUAGE = "app_language"

        @Volatile
        private var instance: LanguageManager? = null

        /**
         * Read and written only under the companion lock, while cachedLocalizedEntry serves the
         * lock-free fast path.
         */
        @Volatile
        private var cachedLocalizedContext: Context? = null

        @Volatile
        private var cachedLocalizedLanguage: AppLanguage? = null

        // Language and context published together so readers see a matching pair.
        @Volatile
        private var cachedLocalizedEntry: Pair<AppLanguage, Context>? = null

        /**
         * Uses double-checked locking, so only the first caller's application context is ever
         * kept.
         */
        fun getInstance(context: Context): LanguageManager {
            return instance ?: synchronized(this) {
                instance ?: LanguageManager(context.applicationContext).also { instance = it }
            }
        }

        /**
         * Changes the given context's resources in place and returns that same context. It also
         * sets the JVM default locale, which affects formatting across the whole process.
         */
        fun applyLanguage(context: Context): Context {
            val locale = getInstance(context).getLocale()
            Locale.setDefault(locale)
            val config = Configuration(context.resources.configuration)
            config.setLocale(locale)
            // The layout follows the language: right to left for Uyghur.
            config.setLayoutDirection(locale)
            context.resources.updateConfiguration(config, context.resources.displayMetrics)
            return context
        }

        /**
         * Returns a separate context built from the application context and leaves the caller's
         * context unchanged. For example, after a switch from CHINESE to KAZAKH the cached
         * language no longer matches. A new context using Locale("kk") is then built under the
         * lock and replaces the Chinese one.
         */
        fun localizedResourceContext(context: Context): Context {
            val manager = getInstance(context)
            val language = manager.currentLanguage.value
            cachedLocalizedEntry?.let { (cachedLanguage, cached) ->
                if (cachedLanguage == language) return cached
            }
            // Checks again under the lock, so concurrent callers for the same language share one
            // context.
            return synchronized(this) {
                cachedLocalizedContext?.takeIf { cachedLocalizedLanguage == language }
                    ?: Configuration(context.resources.configuration)
                        .apply {
                            setLocale(manager.getLocale())
                            setLayoutDirection(manager.getLocale())
                        }
                        .let(context.applicationContext::createConfigurationContext)
                        .also {
                            cachedLocalizedLanguage = language
                            cachedLocalizedContext = it
                            cachedLocalizedEntry = language to it
                        }
            }
        }

        /**
         * Does the same as applyLanguage but returns nothing.
         */
        fun updateConfiguration(context: Context) {
            val locale = getInstance(context).getLocale()
            Locale.setDefault(locale)
            val config = Configuration(context.resources.configuration)
            config.setLocale(locale)
            config.setLayoutDirection(locale)
            context.resources.updateConfiguration(config, context.resources.displayMetrics)
        }
    }
}
