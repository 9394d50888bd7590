package com.caldaria.merchant.ui.screens

// Every list item shares the default content type
public object ListNoContentType : Function1<Any?, Nothing?> {
    /**
     * Returning null puts every item in the same reuse pool.
     */
    override fun invoke(it: Any?): Nothing? = null
}
