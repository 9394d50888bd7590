package com.caldaria.merchant.service

/**
 * The three kinds the import dialog tells apart, so a when over them needs no else.
 */
enum class CustomerDuplicateKind {
    EXACT,
    PHONE,
    NAME_ADDRESS,
}
