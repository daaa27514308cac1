/*
 * Puts plain or HTML text into TextViews, either hiding the view or showing a fallback when the
 * string is null or blank. It also builds styled text from string resources whose arguments are
 * HTML-escaped. All HTML parsing and serialising goes through fromHtml2 and toHtmlString, which
 * use the flag-taking Html overloads on API N and later.
 */
package app.geo

import android.content.Context
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.SpannedString
import android.text.TextUtils
import android.view.View
import android.widget.TextView

object HtmlText {
    val instance get() = this
	
	fun set(tv: TextView, s: String?) = setTextOrHide(tv, s)

	/**
	 * Null or blank text sets the view to GONE and leaves its previous text in place; otherwise
	 * the text is set and the view is made VISIBLE.
	 */
	fun setTextOrHide(tv: TextView, s: String?, asHtml: Boolean = false ) {
		val visiblity =
			if ( s != null && !s.isBlank() ) {
				tv.text = if (!asHtml) s else fromHtml2(s)
				View.VISIBLE
			}
			else
				View.GONE
		tv.visibility = visiblity
	}

	/**
	 * Visibility is never changed here, and nullValue is always set as plain text, even when
	 * asHtml is true.
	 */
	fun setTextOrDefault(tv: TextView, s: String?, nullValue: String, asHtml: Boolean = false ) {
		if ( s != null && !s.isBlank() )
			tv.text = if ( asHtml ) fromHtml2(s) else s
		else
			tv.text = nullValue
	}

	fun fromHtml2( s: String ): CharSequence = if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
		Html.fromHtml(s,Html.FROM_HTML_MODE_COMPACT)
	} else {
		Html.fromHtml(s)
	}

	/** supports simple args only, avoid recursion in HTML */
	fun formatResource(context: Context, id: Int, vararg args: String ): CharSequence {
		// Escaping each argument makes input such as "a<b" arrive as "a&lt;b", so it is displayed
		// literally instead of being parsed as markup.
		val encArgs: List<String> = args.map { TextUtils.htmlEncode(it) }
		// The resource's styling is turned into an HTML string so that String.format can fill the
		// placeholders and fromHtml2 can then restore the styling.
		val htmlTemplate = toHtmlString(SpannedString(context.getText(id)))
		val formatted = String.format( htmlTemplate, *encArgs.toTypedArray() )
		return fromHtml2(formatted)
	}

	/** converts styled text back into an HTML string */
	fun toHtmlString(text: Spanned): String
			= if ( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N ) {
		Html.toHtml(text, Html.TO_HTML_PARAGRAPH_LINES_CONSECUTIVE);
	} else {
		Html.toHtml(text);
	}

}
