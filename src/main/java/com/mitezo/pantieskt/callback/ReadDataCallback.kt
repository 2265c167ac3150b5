package com.mitezo.pantieskt.callback

interface ReadDataCallback {
    /**
     * result is null on failure.
     */
    fun onGetDataCompleted(success: Boolean, result: String?, msg: String? = null)
}
