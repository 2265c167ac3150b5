package com.mitezo.pantieskt.callback

import com.mitezo.pantieskt.beans.ReportDateSelectorBean

interface ReportDateCallback {
    /**
     * bean is null when success is false.
     */
    fun onGetDataCompleted(success: Boolean, bean: ReportDateSelectorBean?, msg: String? = null)
}
