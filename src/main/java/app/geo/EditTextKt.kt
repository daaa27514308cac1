package app.geo

import android.widget.EditText

/**
 * Checks if the field's value is blank and sets or clears the field's error accordingly.
 *
 * @param emptyErrorMsg if not null, set as the field's error message in case it's blank.
 * @param requestFocus will focus the field if it is blank. Default is 'false'.
 * @return 'true' if the field's value is blank, 'false' otherwise.
 */
fun EditText.setErrorIfEmpty(emptyErrorMsg: String? = null, requestFocus: Boolean = false): Boolean {
    // Trimming happens only in isBlank(), so a field of spaces counts as blank.
    val s = text.toString()
    return if (s.isBlank()) {
        if (emptyErrorMsg != null) {
            // With a null message the current error is left untouched, but the field still counts
            // as blank.
            error = emptyErrorMsg
        }
        if (requestFocus) {
            this.requestFocus()
        }
        true
    } else {
        // A non-blank value clears any earlier error, so one call both flags and unflags the
        // field.
        error = null
        false
    }
}

/**
 * Safely get the current value of the [EditText] as an integer value, returning
 * the given default if there is a [NumberFormatException].
 *
 * @param defValue the value to return if there is an exception with the parsing from a String to a Integer value.
 */
fun EditText.getIntOrDefault(defValue: Int): Int {
    return try {
        // Surrounding whitespace is trimmed first, so " 42 " parses to 42; an empty field throws
        // and yields defValue.
        val s = this.text.toString().trim()
        Integer.parseInt(s.toString())
    } catch (e: NumberFormatException) {
        logError(e)
        defValue
    }
}
