/*
 * Wraps a single nullable web URL string as a value type.
 */
package com.mitezo.pantieskt.beans

data class QuestionResult(val webUrl: String?)
