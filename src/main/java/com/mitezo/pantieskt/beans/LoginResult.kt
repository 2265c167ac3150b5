/*
 * Carries a new-user flag and three nullable strings, all read-only.
 */
package com.mitezo.pantieskt.beans

data class LoginResult(val isNewUser: Boolean,
                       val token: String?,
                       val refreshToken: String?,
                       val onlyCode: String?)
