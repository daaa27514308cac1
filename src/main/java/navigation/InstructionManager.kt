/*
 * Decides, on each position update, which instruction to show and what to speak for the current
 * TurnInstruction, using the distance thresholds in NavInstructionsConfig. setInstruction must be
 * called for each new instruction, because it clears the cached RouteInstruction and the spoken
 * flags. updateNavigation then writes both results into the shared NavUpdate.
 */
package navigation

import android.content.Context
import app.track.TurnInstruction

class InstructionManager(private val config: NavInstructionsConfig) {
	private var currentInstruction: TurnInstruction? = null
	private var cachedInstruction: RouteInstruction? = null
	private val formatter = InstructionFormatter()

	private var farSpoken: Boolean = false
	private var nearSpoken: Boolean = false
	private var announced: Boolean = false

	private fun buildInstruction(distanceToInstruction: Double): RouteInstruction? {
		if (currentInstruction == null) {
			return null
		}
		// Within nearDistance (100), one RouteInstruction is built and reused until setInstruction
		// is called again; farther away the result is null.
		if (distanceToInstruction <= config.nearDistance) {
			if (cachedInstruction == null) {
				cachedInstruction = RouteInstruction(currentInstruction!!)
			}
			return cachedInstruction
		} else {
			return null
		}
	}

	private fun buildSpeech(ctx: Context, distanceToInstruction: Double): String? {
		if (currentInstruction == null) {
			return null
		}

		// Each phrase is spoken at most once per instruction: at 350 the distance phrase fires, at
		// 250 nothing is spoken, and at 15 the plain text is spoken. If the first update already
		// falls inside 300, the far phrase is never spoken.
		return if (!farSpoken && distanceToInstruction > config.farDistance) {
			farSpoken = true
			formatter.buildInstructionWithDistance(ctx, currentInstruction!!, distanceToInstruction)
		} else if (!nearSpoken && distanceToInstruction <= config.speakDistance) {
			nearSpoken = true
			formatter.buildInstructionText(ctx, currentInstruction!!)
		} else {
			null
		}
	}

	fun updateNavigation(ctx: Context, updateInfo: NavUpdate, distance: Double) {
		// setInstruction marks the update as pending even when null is passed.
		updateInfo.setInstruction(buildInstruction(distance))
		updateInfo.speechText = buildSpeech(ctx, distance)
	}

	fun setInstruction(instruction: TurnInstruction?) {
		announced = false
		cachedInstruction = null

		farSpoken = false
		nearSpoken = false
		currentInstruction = instruction
	}
}
