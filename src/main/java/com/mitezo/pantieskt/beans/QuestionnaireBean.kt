/*
 * Holds a nullable title, description and question list, marked Serializable like
 * QuestionnaireItem.
 */
package com.mitezo.pantieskt.beans

import java.io.Serializable

data class QuestionnaireBean(val title: String?, val describe: String?, val questionList: List<QuestionnaireItem>?) : Serializable
