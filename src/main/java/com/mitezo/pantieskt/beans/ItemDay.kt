/*
 * Holds a nullable display string plus mutable year, month and day integers; changing them alters
 * equals and hashCode.
 */
package com.mitezo.pantieskt.beans

data class ItemDay(val display: String?, var realYear: Int, var realMonth: Int, var realDay: Int)
