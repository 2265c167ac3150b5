/*
 * Pairs a nullable Date field named dateStr with an integer report type.
 */
package com.mitezo.pantieskt.beans

import java.util.Date

data class DaySelectorListItem(
    val dateStr: Date?,
    val reportType:Int
)
