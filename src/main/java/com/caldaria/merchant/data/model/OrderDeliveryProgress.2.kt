package com.caldaria.merchant.data.model

import com.caldaria.merchant.data.repository.DeliveryRepository
import kotlin.math.round

internal fun deletedBatchIds(): Set<String> {
    return runCatching { DeliveryRepository.deletedBatchIdSnapshot() }
        .getOrDefault(emptySet())
}

/**
 * Rounds half to even (2.5 becomes 2); negatives clamp to 0.
 */
internal fun Double.toQty(): Int = round(this).toInt().coerceAtLeast(0)
