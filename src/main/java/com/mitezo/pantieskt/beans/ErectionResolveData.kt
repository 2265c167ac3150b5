/*
 * Holds a start time and an end time as non-null Long values.
 */
package com.mitezo.pantieskt.beans

data class ErectionResolveData(
    val startTime:Long,
    val endTime:Long
)
