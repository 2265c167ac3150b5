/*
 * Loads a questionnaire and submits its answers for a task. Both requests run on the IO
 * dispatcher. Each result goes back to the view on the main thread as a success flag, the data or
 * null, and on failure the exception message. taskId must be set before submit is called, because
 * it decides whether a request is sent at all.
 */
package com.mitezo.pantieskt.presenter

import com.mitezo.pantieskt.beans.QuestionResult
import com.mitezo.pantieskt.beans.QuestionnaireBean
import com.mitezo.pantieskt.beans.dataConvert
import com.mitezo.pantieskt.callback.QuestionnaireCallback
import com.mitezo.pantieskt.net.NetManager
import com.mitezo.pantieskt.util.SuperSenseLogger
import com.mitezo.pantieskt.util.toRequestBody
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class QuestionnairePresenter :BasePresenter<QuestionnaireCallback>(){
    companion object {
        private val TAG = "QuestionnairePresenter"
    }

    /**
     * null makes submit do nothing, -1 reports a failure without a request, and any other value is
     * sent with the answers.
     */
    var taskId:Long? = null

    override fun initData() {

    }

    fun getData() {
        launch(Dispatchers.IO) {
            try {
                // dataConvert throws on a bad response, so the view gets either the bean or the
                // failure branch below.
                val questionnaire = NetManager.restApi.getQuestionnaire().dataConvert<QuestionnaireBean>()
                withContext(Dispatchers.Main) {
                    view?.onGetDataCompleted(true, questionnaire)
                }
            } catch (e: Exception) {
                SuperSenseLogger.recordException(TAG, e)
                withContext(Dispatchers.Main) {
                    view?.onGetDataCompleted(false, null, e.message)
                }
            }
        }
    }

    fun submit(list: List<Map<String, Any>>) {
        // Traced: taskId 7 passes and is sent; -1 goes to the else branch; null also passes, but
        // the coroutine then returns early without calling the view.
        if (taskId == null || taskId != -1L) {
            launch(Dispatchers.IO) {
                // Nothing to submit without a task id
                val id = taskId ?: return@launch
                // The request body is a JSON-style map with the keys taskId and answerList,
                // converted by toRequestBody.
                val body = mutableMapOf<String, Any>()
                body["taskId"] = id
                body["answerList"] = list
                try {
                    val data = NetManager.restApi.addQuestionAnswer(body.toRequestBody())
                        .dataConvert<QuestionResult>()
                    withContext(Dispatchers.Main) {
                        // Only the webUrl from the result is passed on to the view.
                        view?.onSubmitCompleted(true, data.webUrl)
                    }
                } catch (e: Exception) {
                    SuperSenseLogger.recordException(TAG, e)
                    withContext(Dispatchers.Main) {
                        view?.onSubmitCompleted(false, null, e.message)
                    }
                }
            }
        } else {
            // This branch runs on the caller's thread with no coroutine, so the view is called
            // directly.
            view?.onSubmitCompleted(false, null, "task id is -1")
            SuperSenseLogger.recordError(TAG, "task id is -1")
        }
    }
}
