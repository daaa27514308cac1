package layers

/** The track overlay (overlay key 3) under the name the bounds loaders use. */
typealias TrackOverlay2 = app.overlay.TrackOverlay
