/*
 * Groups a nullable minimum date with a nullable list of ManyDayBody entries.
 */
package com.mitezo.pantieskt.beans

import java.util.Date

data class ManyDayBean(val minDate: Date?, val manyDayBodyList: List<ManyDayBody>?)
