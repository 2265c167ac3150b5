/*
 * Tags a BodyDailyUIData with a nullable DailyDataType and date; only data is reassignable.
 */
package com.mitezo.pantieskt.beans

import java.util.Date

data class ManyDayBodyWrapper(val type: DailyDataType?, val minDate: Date?, var data: BodyDailyUIData)
