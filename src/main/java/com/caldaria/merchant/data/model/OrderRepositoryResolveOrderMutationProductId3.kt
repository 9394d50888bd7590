package com.caldaria.merchant.data.model

/**
 * Function object that flattens a restock record into a lazy sequence of its items.
 */
private object OrderRepositoryResolveOrderMutationProductId3 : (RestockRecord) -> Sequence<RestockItem> {
    override fun invoke(record: RestockRecord): Sequence<RestockItem> = record.items.asSequence()
}
