/*
 * Yields a customer's trimmed ID card number for an order printout, or null when the customer is
 * missing or deleted, no item's product is a pesticide, or the number is blank.
 */
package com.caldaria.merchant.ui.util

import com.caldaria.merchant.data.model.Customer
import com.caldaria.merchant.data.model.Order
import com.caldaria.merchant.data.model.ProductCategory
import com.caldaria.merchant.data.repository.CustomerRepository
import com.caldaria.merchant.data.repository.ProductRepository

fun printableCustomerIdentity(
    customer: Customer?,
    containsPesticide: Boolean
): String? = customer
    ?.takeIf { !it.isDeleted }
    ?.takeIf { containsPesticide }
    ?.idCardNumber
    ?.trim()
    ?.takeIf { it.isNotEmpty() }

fun Order.customerIdentityForPrint(): String? {
    // The customer matches when the order has no shop, the shops agree, or the customer has no
    // shop and shares the order's user.
    val customer = CustomerRepository.getAllCustomers()
        .firstOrNull { it.id == customerId }
        ?.takeIf { customer ->
            shopId == null ||
                customer.shopId == shopId ||
                ((customer.shopId.isNullOrBlank()) && customer.userId == userId)
        }
    val containsPesticide = items.any { item ->
        ProductRepository.getProductById(item.productId)?.category ==
            ProductCategory.PESTICIDE
    }
    return printableCustomerIdentity(customer, containsPesticide)
}
