package app.geo

import android.content.Context
import com.miberen.mapapp.R

/*
 * :: some extension methods for dealing with Exceptions ...
 * ---------------------------------------------------------------------------------------------- */

/**
 * Extract a non-empty error message suitable for display in UI components from the given Exception.
 *
 * If there is no localized error message for the error, return the Exception's detailMessage if it is set.
 * If the detailMessage is also null, use a fallback String for the message.
 *
 * Note: the exceptions detailMessage is intended to be used for logging and can sometimes contain as java
 * stacktrace, while the better localized version is usually one typical end-users can relate to.
 */
fun Exception?.getErrorMessage(ctx: Context): String {
    // A null receiver, or one where both messages are null, gives the generic string.
    // localizedMessage returns message unless a subclass overrides it, so the middle fallback
    // rarely changes the result.
    return this?.localizedMessage ?: (this?.message ?: ctx.getString(R.string.genericError))
}

/**
 * Extract a non-empty error message suitable for display in UI components from the given Exception.
 *
 * Note: the exceptions detailMessage is intended to be used for logging and can sometimes contain as java
 * stacktrace, while the better localized version is usually one typical end-users can relate to.
 *
 * @param defaultMessage what to return in case both messages do not exist.
 * @return The message of the exception
 */
fun Exception?.getMessageOrDefault(defaultMessage: String = ""): String {
    // A null receiver returns defaultMessage, which is empty unless one is passed.
    return this?.localizedMessage ?: (this?.message ?: defaultMessage)
}
