/*
 * Extensions that show a TextView with the given text, or set it to GONE when the text is null,
 * empty or whitespace only.
 */
package app.geo

import android.view.View
import android.widget.TextView

fun TextView.setTextOrHide(sequence: CharSequence?) {
    visibility = if (sequence != null && !sequence.isBlank()) {
        text = sequence
        View.VISIBLE
    } else {
        View.GONE
    }
}

fun TextView.setTextOrHide(s: String?) {
    visibility = if (s != null && !s.isBlank()) {
        text = s
        View.VISIBLE
    } else {
        View.GONE
    }
}
