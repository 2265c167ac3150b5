/*
 * Wraps a single flag telling whether a checked date range is valid.
 */
package com.mitezo.pantieskt.beans

data class CheckDateResult(
    val isValidRange:Boolean,
)
