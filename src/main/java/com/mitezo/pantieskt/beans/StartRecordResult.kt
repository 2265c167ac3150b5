/*
 * Pairs a nullable Long identifier with a nullable start Date, both read-only.
 */
package com.mitezo.pantieskt.beans

import java.util.Date

data class StartRecordResult(val startTimeId: Long?, val startTime: Date?)
