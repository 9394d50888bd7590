package com.caldaria.merchant.service

import com.caldaria.merchant.data.model.Customer
import org.json.JSONArray
import org.json.JSONObject

/**
 * customers are the drafts worth showing; rejectedCount counts drafts that had neither a name nor
 * a phone number.
 */
data class CustomerRecognitionResult(
    val customers: List<RecognizedCustomerDraft>,
    val rejectedCount: Int
)

private val MAINLAND_MOBILE = Regex("1[3-9]\\d{9}")
private val PHONE_CANDIDATE = Regex("(?:\\+?86[- ]?)?1[3-9]\\d[- ]?\\d{4}[- ]?\\d{4}|0\\d{2,3}-?\\d{7,8}")

/**
 * Keeps the digits of a phone number; a mainland mobile number loses its +86 / 86 prefix.
 */
fun normalizeCustomerPhone(phone: String): String {
    val digits = phone.filter { it.isDigit() }
    return if (digits.length == 13 && digits.startsWith("86") && MAINLAND_MOBILE.matches(digits.substring(2))) {
        digits.substring(2)
    } else {
        digits
    }
}

/**
 * EXACT: an existing customer has this name and phone number; PHONE: only the phone number
 * matches; NAME_ADDRESS: name and address match. Deleted customers are not compared.
 */
fun findCustomerDuplicateKind(
    name: String,
    phone: String,
    address: String,
    customers: List<Customer>
): CustomerDuplicateKind? {
    val trimmedName = name.trim()
    val normalizedPhone = normalizeCustomerPhone(phone)
    val trimmedAddress = address.trim()
    val active = customers.filter { !it.isDeleted }
    val phoneMatches = if (normalizedPhone.isBlank()) {
        emptyList()
    } else {
        active.filter { normalizeCustomerPhone(it.phone) == normalizedPhone }
    }
    return when {
        trimmedName.isNotBlank() && phoneMatches.any { it.name.trim() == trimmedName } -> CustomerDuplicateKind.EXACT
        phoneMatches.isNotEmpty() -> CustomerDuplicateKind.PHONE
        trimmedName.isNotBlank() && trimmedAddress.isNotBlank() && active.any {
            it.name.trim() == trimmedName && it.address.trim() == trimmedAddress
        } -> CustomerDuplicateKind.NAME_ADDRESS
        else -> null
    }
}

/**
 * The model answers with a chat-completions body whose message content holds
 * {"customers": [{name, phone, address, notes}]} (a bare array is accepted too).
 */
internal fun parseCustomerModelResponse(modelResponse: String): List<RecognizedCustomerDraft> {
    val content = runCatching {
        JSONObject(modelResponse).optJSONArray("choices")
            ?.optJSONObject(0)?.optJSONObject("message")?.optString("content")
    }.getOrNull() ?: modelResponse
    val text = content.trim().removePrefix("```json").removePrefix("```").removeSuffix("```").trim()
    val array = when {
        text.startsWith("[") -> runCatching { JSONArray(text) }.getOrNull()
        text.startsWith("{") -> runCatching { JSONObject(text).optJSONArray("customers") }.getOrNull()
        else -> null
    } ?: return emptyList()
    return (0 until array.length()).mapNotNull { index ->
        val item = array.optJSONObject(index) ?: return@mapNotNull null
        RecognizedCustomerDraft(
            name = item.optString("name").trim(),
            phone = normalizeCustomerPhone(item.optString("phone")),
            address = item.optString("address").trim(),
            notes = item.optString("notes").trim()
        )
    }
}

/**
 * One customer a line: the phone number is found anywhere on the line, the text before it is the
 * name and the text after it the address. Lines without a phone number are skipped.
 */
internal fun parseCustomerRawText(rawText: String): List<RecognizedCustomerDraft> =
    rawText.lineSequence()
        .map { it.trim() }
        .filter { it.isNotBlank() }
        .mapNotNull { line ->
            val match = PHONE_CANDIDATE.find(line) ?: return@mapNotNull null
            val separators = charArrayOf(' ', ',', '，', ':', '：', '、', '|', '\t')
            RecognizedCustomerDraft(
                name = line.substring(0, match.range.first).trim(*separators),
                phone = normalizeCustomerPhone(match.value),
                address = line.substring(match.range.last + 1).trim(*separators),
                notes = ""
            )
        }
        .toList()
