package com.caldaria.merchant.data.local

// Two lowercase hex digits per byte, negative bytes rendered unsigned.
private operator fun Byte.invoke(): CharSequence = "%02x".format(this)
