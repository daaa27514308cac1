package app.geo

object AddressFormatter {

	private fun appendTag(
		sb: StringBuilder,
		tags: MutableMap<String, String>,
		key: String,
		removeKeys: Boolean,
		prefix: String? = null
	): Boolean {
		var result = false
		if (tags.containsKey(key)) {
			if ( prefix != null)
				sb.append( prefix )
			sb.append(tags[key])
			if (removeKeys)
				// With removeKeys the caller's map is changed.
				tags.remove(key)
			result = true
		}
		return result
	}

	private fun containsAnyKey(tags: MutableMap<String, String>, vararg keys: String): Boolean {
		for (key in keys) {
			if (tags.containsKey(key))
				return true
		}
		return false
	}

	/**
	 * Simple heuristic to build the address of a POI.
	 * @param removeKeys wether or not to remove the tags that have been used in the address resolution
	 * @return formatted address
	 */
	fun format( tags: MutableMap<String,String>, removeKeys: Boolean = true ): String {
		val sbAddress = StringBuilder()
		val usedStreet = appendTag(sbAddress, tags, "addr:street", removeKeys)
		// House number is written only after a street, prefixed by a space.
		if ( usedStreet ) {
			appendTag( sbAddress, tags, "addr:housenumber", removeKeys, " ")
		}

		// postal code + city + state (if any of these is present)
		if ( !sbAddress.isBlank() && containsAnyKey( tags, "addr:postcode", "addr:city", "addr:state" )) {
			sbAddress.append(", ")
			// {street=Main St, housenumber=5, postcode=1000, city=Town, country=NL} gives "Main St
			// 5, 1000 Town, NL".
			appendTag(sbAddress, tags, "addr:postcode", removeKeys)
			appendTag(sbAddress, tags, "addr:city",     removeKeys, " ")
			appendTag(sbAddress, tags, "addr:state",    removeKeys, " ")
		}
		// add the country if present
		if ( !sbAddress.isBlank() && containsAnyKey( tags, "addr:country" )) {
			sbAddress.append(", ")
			appendTag( sbAddress, tags, "addr:country", removeKeys )
		}
		return sbAddress.toString()
	}
}
