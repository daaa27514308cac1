package app.track

/*
 * Other names under which callers reach the track model's classes (their imports say track.X or
 * model.X; both mean this package).
 */

/** A lat/lon box: north, east, south, west. */
typealias GeoBounds = BoundingBox

/** A point in screen pixels. */
typealias ScreenPoint = FloatPoint

/** Anything with a latitude and a longitude. */
typealias LatLon = GeoPoint2

/** A route's header row (id, name, description, flags). */
typealias RouteInfo = Marker

/** A track's header row (name, activity, description, distance, duration, counts). */
typealias TrackInfo = Route2

/** A track loaded with its segments and points. */
typealias TrackWithSegments = Track

/** The statistics of a track's segments. */
typealias TrackMetrics = MultiSegmentStats

/** A track's elevation profile. */
typealias ElevationProfileData = ElevationDataSet

/** The common type of GeoPoint, Waypoint, TrackPoint and the other points with a position. */
typealias BaseGeoPoint = GeoPoint2
