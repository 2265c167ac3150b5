package com.mitezo.pantieskt.callback

interface TextDataCallback {
    /**
     * summary is null when success is false.
     */
    fun onGetDataCompleted(success: Boolean, summary: String?, msg: String? = null)
}
