/*
 * Builds a PathInterpolator over the track points and positions it at time 0, filling
 * fragment.walkPointInfo. For tracks with times, it enables elevation, speed and altitude
 * interpolation where they apply. It creates each axis marker on first use and only re-shows its
 * label on later runs. Finally, it stores the interpolator as mapTrack, adds the map marker and
 * shows the walk position.
 */
package com.miberen.mapapp

import android.content.Context
import app.geo.PathInterpolator
import app.geo.TrackInterpolator
import app.track.Route2
import app.track.TrackPoint

/**
 * Sets up the walk position interpolator, the axis markers and the map marker for a track.
 */
class WalkExpandStateCoroutine(
    private val fragment: TrackDetailsFragment,
    private val points: ArrayList<TrackPoint>, private val context: Context, private val track: Route2
) {

    fun run() {
        val interpolator = PathInterpolator(points)
        // Must run first: each marker's start value and the map marker's position are read from
        // walkPointInfo.
        interpolator.positionAt(0L, fragment.walkPointInfo)

        // Axis markers are only set up for tracks with times. Otherwise only the map marker and the
        // walk position are shown.
        if (track.hasTimes) {
            // Elevation is interpolated only when the fragment has elevation data.
            fragment.elevationData?.let { elevData ->
                interpolator.listener = TrackInterpolator.ElevationInterpolator(elevData)
                val axisToolElevation = fragment.elevationAxisTool
                if (axisToolElevation == null) {
                    val toolElevation = fragment.axisViewElevation.addMarker(
                        context,
                        0f,
                        fragment.walkPointInfo.elevation.toFloat()
                    )
                    fragment.elevationAxisTool = toolElevation
                } else {
                    axisToolElevation.labelVisible = true
                }
            }

            // The speed axis applies when the track is unsaved or has speeds or calculated speeds.
            if (!track.isSaved || track.hasSpeeds || track.hasCalculatedSpeeds) {
                interpolator.interpolateSpeed = true
                val axisToolSpeed = fragment.speedAxisTool
                if (axisToolSpeed == null) {
                    val toolSpeed = fragment.axisViewSpeed.addMarker(
                        context,
                        0f,
                        fragment.walkPointInfo.speed.toFloat()
                    )
                    fragment.speedAxisTool = toolSpeed
                } else {
                    axisToolSpeed.labelVisible = true
                }
            }

            if (!track.isSaved) {
                interpolator.interpolateAltitude = true
                val axisToolAcc = fragment.accAxisTool
                if (axisToolAcc == null) {
                    // The acc marker's start value is taken from walkPointInfo.speed.
                    val toolAcc =
                        fragment.axisViewAcc.addMarker(context, 0f, fragment.walkPointInfo.speed)
                    fragment.accAxisTool = toolAcc
                } else {
                    axisToolAcc.labelVisible = true
                }
            }
        }

        fragment.mapTrack = interpolator

        // If no marker is returned, walkMarker and showWalkPosition are skipped, but mapTrack is
        // already set.
        val marker = fragment.mapFrag.addMarker(context, fragment.walkPointInfo.position) ?: return
        marker.setLabelVisible(true)
        fragment.walkMarker = marker

        fragment.showWalkPosition(
            fragment.walkPointInfo,
            fragment.dateUtils.formatTime(fragment.walkPointInfo.time)
        )
    }
}
