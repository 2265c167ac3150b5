package com.mitezo.pantieskt.callback

import com.mitezo.pantieskt.beans.QuestionnaireBean

interface QuestionnaireCallback {
    /**
     * bean and result are null on failure.
     */
    fun onGetDataCompleted(success: Boolean, bean: QuestionnaireBean?, msg: String? = null)
    fun onSubmitCompleted(success: Boolean, result: String?, msg: String? = null)
}
