/*
 * Pairs a boolean flag with an integer duration as an immutable value.
 */
package com.mitezo.pantieskt.beans

data class ErectionStatus(val erection: Boolean, val duration: Int)
