/*
 * An exception that carries only a message, which dataConvert throws for failed responses.
 */
package com.mitezo.pantieskt

class BusinessException(message: String) : Exception(message)
