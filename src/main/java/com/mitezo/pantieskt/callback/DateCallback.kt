/*
 * Receives one selected java.util.Date; there is no success flag.
 */
package com.mitezo.pantieskt.callback

import java.util.Date

interface DateCallback {
    fun onDateSelected(date: Date)
}
