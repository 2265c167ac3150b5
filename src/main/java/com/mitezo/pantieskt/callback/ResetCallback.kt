/*
 * Signals a reset with no arguments and no result.
 */
package com.mitezo.pantieskt.callback

interface ResetCallback {
    fun onReset()
}
