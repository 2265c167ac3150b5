/*
 * A serializable answer option that holds its index, text and score.
 */
package com.mitezo.pantieskt.beans

import java.io.Serializable

data class AnswerItem(val index: Int, val answer: String, val score: Int) : Serializable
