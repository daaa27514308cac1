/*
 * Produces KMZ archives of tracks, using KmlExporter to write the inner KML document.
 */
package app.kml

class KmzTrackExporter : KmzArchiveExporter(KmlExporter())
