package app.geo

/** Encodes/decodes an [IntArray] as a `;`-separated string. */
object IntArrayCodec {

	/**
	 * Null and empty arrays both give "", and there is no trailing ';'. For example, [1, 2, 3]
	 * gives "1;2;3".
	 */
	fun join(intAr: IntArray?): String = buildString {
		if (intAr == null || intAr.isEmpty()) return ""
		for (i in intAr.indices) {
			append(intAr[i])
			if (i < intAr.lastIndex) append(';')
		}
	}

	/**
	 * Null gives null, and "" gives an empty array, so [join]'s output for an empty array reads
	 * back. A non-integer token throws NumberFormatException.
	 */
	fun split(s: String?): IntArray? = if (s == "") IntArray(0) else s?.split(';')?.map { it.toInt() }?.toIntArray()

	enum class Bound(val value: String) { MIN("MIN"), MAX("MAX") }

}
