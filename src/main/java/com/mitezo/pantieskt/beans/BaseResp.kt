/*
 * A generic response envelope with a status code, a message and a typed payload.
 */
package com.mitezo.pantieskt.beans

data class BaseResp<T>(var code: Int = 0,
                       var message: String = "",
                       var data: T,
)
