package com.caldaria.merchant.ui.state

import android.icu.text.Transliterator
import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.utils.CustomerSearchIndex

/**
 * Builds the customer search index with names spelled out in pinyin (Han to Latin, tones dropped).
 */
internal object CustomerPinyin {
    private val transliterator by lazy { Transliterator.getInstance("Han-Latin; Latin-ASCII") }

    fun buildIndex(customers: List<Customer>): CustomerSearchIndex =
        CustomerSearchIndex(customers) { name -> synchronized(this) { transliterator.transliterate(name) } }
}
