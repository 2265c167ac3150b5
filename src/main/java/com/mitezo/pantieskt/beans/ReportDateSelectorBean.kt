/*
 * Groups a nullable minimum date with a nullable list of DaySelectorListItem entries.
 */
package com.mitezo.pantieskt.beans

import java.util.Date

data class ReportDateSelectorBean(val minDate: Date?, val daySelectorList: List<DaySelectorListItem>?)
