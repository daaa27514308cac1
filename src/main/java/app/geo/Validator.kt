/*
 * Keeps the outcome of the last validate call as an error code, which describeError turns into a
 * localized message.
 */
package app.geo

import android.content.Context
import com.miberen.mapapp.R

/**
 * Validation of user inputs.
 */
abstract class Validator<T> {

    private var errorCode = 0

    fun describeError(ctx: Context): String? {
        // Code 0 means no error, codes 1 to 3 map to messages, and any other code yields null.
        return if (errorCode != 0) {
            ctx.getString(
                when (errorCode) {
                    1 -> R.string.invalid_input
                    2 -> R.string.invalid_value
                    3 -> R.string.empty_input
                    else -> return null
                }
            )
        } else {
            null
        }
    }

    @Suppress("MemberVisibilityCanBePrivate")
    protected fun setErrorCode(errorCode: Int) {
        this.errorCode = errorCode
    }

    /**
     * Null input or a blank string sets code 3 and fails. Any other input passes and resets the
     * code to 0.
     */
    open fun validate(input: T): Boolean {
        if (input == null) {
            errorCode = 3
            return false
        }
        if (input is String) {
            if (input.isBlank()) {
                errorCode = 3
                return false
            }
        }

        errorCode = 0
        return true
    }

    companion object

}
