package palette

/**
 * Told which colour was picked in a colour palette.
 */
interface ColorSelectListener {
    fun onColorSelected(color: Int)
}
