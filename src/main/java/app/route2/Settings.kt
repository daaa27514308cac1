/*
 * Holds a label, an enabled flag and a limit, fixed at null, false and 0.
 */
package app.route2

class Settings {
    companion object {

    }

    val label: String? = null
    val isEnabled = false
    val limit = 0
}
