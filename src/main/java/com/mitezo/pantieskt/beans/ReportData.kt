/*
 * Wraps a single nullable report URL string as a value type.
 */
package com.mitezo.pantieskt.beans

data class ReportData(val reportUrl: String?)
