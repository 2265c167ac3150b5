/*
 * Signals that something finished, passing no outcome or data.
 */
package com.mitezo.pantieskt.callback

interface FinishCallback {
    fun onFinish()
}
