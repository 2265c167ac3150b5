/*
 * One question: an integer id, nullable text and nullable answer list, marked Serializable.
 */
package com.mitezo.pantieskt.beans

import java.io.Serializable

data class QuestionnaireItem(val id: Int, val questionDescribe:String?, val answerList: List<AnswerItem>?) : Serializable
