/*
 * Pairs one nullable date with a nullable list of BodyDataListItem values.
 */
package com.mitezo.pantieskt.beans

import java.util.Date

data class ManyDayBody(val day: Date?, val bodyDataList: List<BodyDataListItem>?)
