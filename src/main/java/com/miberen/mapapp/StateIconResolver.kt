/*
 * Maps a state bit set to drawable ids for five icon positions and a status icon. Each function
 * tests a primary mask first, then a secondary mask, and falls back to a default icon; because the
 * first match wins, a state carrying both masks gets the primary icon. Some masks are shared
 * between positions, for example 512 for the top and left secondary icons and 32 for both left and
 * right primary. The status icon has a further fallback that asks TrackRepository whether
 * recording points exist, which is why it alone needs a Context.
 */
package com.miberen.mapapp

import android.content.Context
import app.geo.BitFlags
import app.layers.TrackRepository

object StateIconResolver {

    fun getTopIcon(state: Int): Int =
        BitFlags.run {
            // For example, state 16 or 512 gives the top primary icon, and state 0 gives the
            // default.
            if (hasFlag(state, 16)) R.drawable.ic_state_top_primary
            else if (hasFlag(state, 512)) R.drawable.ic_state_top_secondary
            else R.drawable.ic_state_top_default
        }

    fun getMiddleIcon(state: Int): Int =
        BitFlags.run {
            if (hasFlag(state, 4)) R.drawable.ic_state_middle_primary
            else if (hasFlag(state, 4096)) R.drawable.ic_state_middle_secondary
            else R.drawable.ic_state_middle_default
        }

    fun getBottomIcon(state: Int): Int =
        BitFlags.run {
            if (hasFlag(state, 112)) R.drawable.ic_state_bottom_primary
            else if (hasFlag(state, 3584)) R.drawable.ic_state_bottom_secondary
            else R.drawable.ic_state_bottom_default
        }

    fun getLeftIcon(state: Int): Int =
        BitFlags.run {
            if (hasFlag(state, 32)) R.drawable.ic_state_left_primary
            else if (hasFlag(state, 512)) R.drawable.ic_state_left_secondary
            else R.drawable.ic_state_left_default
        }

    fun getRightIcon(state: Int): Int =
        BitFlags.run {
            if (hasFlag(state, 32)) R.drawable.ic_state_right_primary
            else if (hasFlag(state, 1024)) R.drawable.ic_state_right_secondary
            else R.drawable.ic_state_right_default
        }

    fun getStatusIcon(ctx: Context, state: Int): Int {
        return BitFlags.run {
            // The flags are tested in the order 2, 256, 128, and the repository is only queried
            // when none of them is set.
            when {
                hasFlag(state, 2) -> R.drawable.ic_state_status_primary
                hasFlag(state, 256) -> R.drawable.ic_state_status_secondary
                hasFlag(state, 128) -> R.drawable.ic_state_status_tertiary
                TrackRepository.getInstance(ctx).hasRecordingPoints() -> R.drawable.ic_state_status_active
                else -> R.drawable.ic_state_status_default
            }
        }
    }
}
