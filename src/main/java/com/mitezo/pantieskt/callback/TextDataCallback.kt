package com.mitezo.pantieskt.callback

interface TextDataCallback {
    /**
     * summary is non-null, so a value must be passed even when success is false.
     */
    fun onGetDataCompleted(success: Boolean, summary: String, msg: String? = null)
}
