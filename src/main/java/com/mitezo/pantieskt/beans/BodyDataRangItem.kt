/*
 * Pairs a nullable date with a duration; BodyDataRang holds a list of these.
 */
package com.mitezo.pantieskt.beans

import java.util.Date

data class BodyDataRangItem(
    val date:Date?,
    val duration:Long

)
