/*
 * A ResultSource listener that keeps both the source and the waypoint-from-coordinates activity.
 */
package com.miberen.mapapp

import events.ResultSource

class ResultListener(private val source: ResultSource, private val activity: AddWaypointFromCoordinatesActivity)
    : ResultSource.Listener
