/*
 * Two-value enum that marks daily data as either empty or normal.
 */
package com.mitezo.pantieskt.beans

enum class DailyDataType {
    TYPE_EMPTY, TYPE_NORMAL,
}
