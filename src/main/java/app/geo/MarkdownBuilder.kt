/*
 * Accumulates markdown in one buffer; heading prefixes a level-sized marker, and every entry ends
 * in a newline.
 */
package app.geo

class MarkdownBuilder {

	private val buffer = StringBuilder()

	fun heading(title: String, level: Int = 1) {
		buffer.append("#".repeat(level, "")).append(" ").append(title).append("\n")
	}

	fun paragraph(para: String) {
		buffer.append(para).append("\n")
	}

	override fun toString(): String = buffer.toString()

}
