/*
 * Turns a TurnInstruction into display or speech strings from Android string resources, with an
 * optional formatted distance. buildInstructionWithDistance pairs the maneuver text with the
 * output of formatDistance. buildInstructionText picks a finish, road-name or plain template. Both
 * return null when the maneuver has no display text.
 */
package navigation

import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.annotation.VisibleForTesting
import app.geo.MathUtils
import app.geo.Measure
import app.geo.UnitFormatter
import com.miberen.mapapp.R
import app.track.TurnInstruction
import kotlin.math.min

class InstructionFormatter {
	private var tts: TextToSpeech? = null
	private val distanceFormatter: Measure = Measure()

	@VisibleForTesting(otherwise = VisibleForTesting.PRIVATE)
	fun formatDistance(ctx: Context, distance: Double): String {
		var value = distance
		// When mainUnit is 1, the value is rounded to -min(2, exponent) decimals, so the decimal
		// count passed is never below -2.
		if (UnitFormatter.mainUnit == 1) {
			value = MathUtils.roundDecimals(
				value,
				-min(2, MathUtils.exponent(value))
			)
		}

		return UnitFormatter.formatDistanceSettings(value, true, distanceFormatter)
			.formatWithValue(ctx)
	}

	fun buildInstructionWithDistance(ctx: Context, instruction: TurnInstruction, distance: Double): String? {
		val maneuver = instruction.maneuver.getDisplayText(ctx)
			?: return null
		val value = formatDistance(ctx, distance)

		return ctx.getString(R.string.instruction_with_distance, maneuver, value)
	}

	fun buildInstructionText(ctx: Context, instruction: TurnInstruction): String? {
		// Finish returns its own string without asking the maneuver for display text.
		if (instruction.maneuver == TurnInstruction.TurnType.Finish) {
			return ctx.getString(R.string.instruction_finish)
		} else {
			val maneuver = instruction.maneuver.getDisplayText(ctx)
				?: return null

			val road = instruction.roadName
			// A blank road name falls back to the plain template.
			return if (road != null && !road.isBlank()) {
				ctx.getString(R.string.instruction_with_road, maneuver, road)
			} else {
				ctx.getString(R.string.instruction, maneuver)
			}
		}
	}

	fun shutdown() {
		tts?.shutdown()
	}
}
