/*
 * Declares a listener that receives an error code and an optional message.
 */
package com.miberen.mapapp

/**
 * Gets notified of errors.
 *
 */
interface ErrorListener {
    @Suppress("unused")
    enum class ErrorCode {
        NONE, NO_NETWORK, NOT_SIGNED_IN, COMMUNICATION_ERROR, OTHER
    }

    fun onError(code: ErrorCode, msg: String?)
}
