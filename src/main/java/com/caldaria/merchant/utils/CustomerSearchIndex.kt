package com.caldaria.merchant.utils

import com.caldaria.merchant.data.model.Customer

/**
 * In-memory search over the non-deleted customers. A query matches the name, phone, address
 * and type text, the digits of the phone number, or the transliterated name spelled out in
 * full or as word initials (e.g. "wj"). Exact name or phone matches are listed first.
 */
class CustomerSearchIndex(
    customers: List<Customer>,
    transliterate: (String) -> String
) {
    private data class Entry(
        val customer: Customer,
        val name: String,
        val phone: String,
        val text: String,
        val pinyin: String,
        val initials: String
    )

    /**
     * Built once at construction, so customers added or changed later are not searchable until a
     * new index is made.
     */
    private val entries = customers
        .filterNot(Customer::isDeleted)
        .map { c ->
            val pinyin = transliterate(c.name).lowercase()
            // Splitting on non-alphanumerics lets each word add an initial: "wang jun" gives
            // pinyin "wangjun" and initials "wj".
            val words = pinyin.split(Regex("[^a-z0-9]+")).filter(String::isNotBlank)
            Entry(
                customer = c,
                name = normalize(c.name),
                phone = phone(c.phone),
                text = normalize("${c.name}\n${c.phone}\n${c.address}\n${c.type}"),
                pinyin = words.joinToString(""),
                initials = words.mapNotNull { it.firstOrNull() }.joinToString("")
            )
        }

    fun search(query: String): List<Customer> {
        val normalized = normalize(query)
        // A blank query returns every non-deleted customer in input order.
        if (normalized.isBlank()) return entries.map(Entry::customer)

        // Only treat the query as a phone number when it consists of digits and phone punctuation
        val phoneQuery = phone(normalized).takeIf {
            it.isNotEmpty() && normalized.all { ch -> ch.isDigit() || ch in " +-()（）－–—." }
        }
        // Spaces are dropped so "wang jun" matches the joined pinyin; any other non-letter
        // disables pinyin matching.
        val pinyinQuery = normalized.replace(" ", "").takeIf { it.isNotEmpty() && it.all { ch -> ch in 'a'..'z' } }

        return entries
            .filter { e ->
                normalized in e.text ||
                    (phoneQuery != null && phoneQuery in e.phone) ||
                    (pinyinQuery != null && (pinyinQuery in e.pinyin || pinyinQuery in e.initials))
            }
            .sortedBy { e ->
                when {
                    // sortedBy is stable, so each rank keeps the input order.
                    e.name == normalized || (phoneQuery != null && e.phone == phoneQuery) -> 0
                    else -> 1
                }
            }
            .map(Entry::customer)
    }

    companion object {
        private fun normalize(value: String): String = value.trim().lowercase()
        private fun phone(value: String): String = value.filter(Char::isDigit)
    }
}
