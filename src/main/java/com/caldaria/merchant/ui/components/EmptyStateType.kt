/*
 * Lists the kinds of empty or error screen a component can show.
 */
package com.caldaria.merchant.ui.components

/** Empty state types */
enum class EmptyStateType {
    NO_ORDERS,
    NO_PRODUCTS,
    NO_CUSTOMERS,
    NO_TASKS,
    NO_DATA,
    NO_SEARCH_RESULTS,
    NO_NOTIFICATIONS,
    ERROR
}
