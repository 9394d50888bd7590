package com.caldaria.merchant.service

/**
 * Only two values exist, so a when over them needs no else.
 */
enum class CustomerDuplicateKind {
    PHONE,
    PROFILE,
}
