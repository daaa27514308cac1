/*
 * Holds the fixed distance thresholds that InstructionManager compares against.
 */
package navigation

class NavInstructionsConfig {
	val speakDistance: Double = 20.0
	val nearDistance: Double = 100.0
	val farDistance: Double = 300.0

	private val enabled: Boolean = true
}
