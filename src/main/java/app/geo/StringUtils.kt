package app.geo

object StringUtils {

    /**
     * Truncates `s` to be not longer then `maxLen`; try to end at a word break, if `stopAtWhitespace` is
     * set to `true`.
     *
     * @param s The String to truncate.
     * @param maxLen The max length.
     * @param stopAtWhitespace If set to `true`, try to stop at a whitespace before `maxLen`.
     * @return The truncated String.
     */
    fun truncate(s: String, maxLen: Int, stopAtWhitespace: Boolean = false): String {
        if (s.length <= maxLen) {
            return s
        }

        // One character is kept free for the ellipsis, so the result never exceeds maxLen. For
        // example, maxLen 10 keeps 9 chars plus "…".
        var result = s.substring(0, maxLen - 1)

        if (stopAtWhitespace) {
            val whiteSpacePos = result.lastIndexOf(' ')
            // The cut moves to the space only if that keeps at least half of maxLen.
            if (whiteSpacePos != -1 && whiteSpacePos >= maxLen / 2) {
                result = s.substring(0, whiteSpacePos)
            }
        }
        return "$result\u2026"
    }

    fun join(stringArr: Array<out String>, sep: String = ",") : String {
        val sb = StringBuilder()
        val l = stringArr.size
        // The separator goes only between elements, so an empty array yields "".
        for (i in 0 until l) {
            sb.append(stringArr[i])
            if (i < l -1) {
                sb.append(sep)
            }
        }
        return sb.toString()
    }
}
