/*
 * Builds a one-page A4 portrait PDF report for a route and writes it to a file. buildDocument
 * turns a ReportInput into a layout tree: a bold title with the route name, then a padded vertical
 * content group. That group holds the map view with a date, distance and duration row beneath it,
 * followed by the elevation graph with its gain/loss text and the speed graph with its speed text.
 * createPdf builds and saves that tree. generatePdfAsync runs createPdf on an AsyncTask and hands
 * the builder and file to a listener when it finishes.
 */
package com.miberen.mapapp

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Typeface
import android.os.AsyncTask
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import app.geo.AppLog
import app.geo.DateFormatter
import app.geo.UnitFormatter
import app.pdf.layout.LayoutElement
import app.pdf.layout.LayoutGroup
import app.pdf.layout.PdfBuilder
import app.pdf.layout.PdfPage
import app.pdf.layout.TextElement
import app.pdf.layout.ViewItem
import app.track.ElevationDataSet
import app.track.Route2
import app.track.TrackStatistics
import java.io.File

/**
 * The type parameter ties the inherited createPdf and generatePdfAsync overrides to ReportInput as
 * their input.
 */
class PdfExporter : ResultCallbacks<PdfExporter.ReportInput>() {

    /**
     * Groups everything one report needs. The three views are required, but the statistics and
     * elevation data may be null, in which case their text rows stay empty while the graph views
     * are still placed.
     */
    class ReportInput(
        /**
         * The [Route2] to render.
         */
        val trackInfo: Route2,
        /**
         * A calculated [TrackStatistics] for the current [trackInfo].
         */
        val trackSegmentMetrics: TrackStatistics?,
        /**
         * The calculated [ElevationDataSet].
         */
        val elevationDataSet: ElevationDataSet?,
        /**
         * The [View] representing the map.
         */
        val mapView: View,
        /**
         * The view containing the elevation graph.
         */
        val elevView: View,
        /**
         * The view containing the speed graph,
         */
        val speedView: View
    )

    /**
     * Only assembles the layout and returns the builder; nothing is written to disk here, so
     * callers must save it themselves, as createPdf does.
     */
    private fun buildDocument(ctx: Context, inputData: ReportInput): PdfBuilder {
        val df = DateFormatter(ctx)
        val route = inputData.trackInfo

        val pdf = PdfBuilder(ctx)

        val page = pdf.addPage(PdfPage.PageFormat.A4Portrait)

        /**
         * The title is added to the page before the content group, so it heads the page above the
         * map.
         */
        val nameTV = TextElement(route.name)
        nameTV.widthSpec = MATCH_PARENT
        nameTV.heightSpec = WRAP_CONTENT
        nameTV.horizontalAlign = LayoutElement.HorizontalAlign.Center
        nameTV.marginTop = 21
        nameTV.marginBottom = 0
        nameTV.padding = 0
        nameTV.textSize = 21f
        nameTV.typeface = Typeface.DEFAULT_BOLD
        page.addChild(nameTV)

        val contentGroup = LayoutGroup()
        contentGroup.orientation = LayoutGroup.Orientation.Vertical
        contentGroup.padding = 32
        contentGroup.marginTop = 0
        contentGroup.weight = 10.0
        page.addChild(contentGroup)

        val mapGroup = LayoutGroup()
        mapGroup.widthSpec = MATCH_PARENT
        mapGroup.marginTop = 0
        mapGroup.heightSpec = 0
        mapGroup.scale = 3.5

        val mv = ViewItem(inputData.mapView)
        mv.widthSpec = MATCH_PARENT
        mv.heightSpec = WRAP_CONTENT
        mv.marginTop = 0
        mv.horizontalAlign = LayoutElement.HorizontalAlign.Center
        mapGroup.addChild(mv)

        /**
         * The row under the map holds three text items with widthSpec 0 that differ only in
         * alignment: left for the date, center for the distance and right for the duration.
         */
        val mapBottom = LayoutGroup()
        mapBottom.widthSpec = MATCH_PARENT
        mapBottom.heightSpec = WRAP_CONTENT
        mapBottom.weight = 3.0
        mapBottom.orientation = LayoutGroup.Orientation.Horizontal

        /**
         * The same route.time value is formatted twice, once as a date and once as a time, and the
         * two are joined with a comma, giving text like "date, time".
         */
        val tvDate = TextElement(df.formatDate(route.time) + ", " + df.formatTime(route.time))
        tvDate.widthSpec = 0
        tvDate.horizontalAlign = LayoutElement.HorizontalAlign.Left
        tvDate.textSize = 15f
        tvDate.typeface = sansSerifTypeface
        mapBottom.addChild(tvDate)

        /**
         * The distance and duration come straight from the Route2, not from trackSegmentMetrics,
         * so this row is filled even when no statistics were passed.
         */
        val tvDistance = TextElement(UnitFormatter.formatDistanceInUnit(route.distance, null).formatWithValue(ctx))
        tvDistance.widthSpec = 0
        tvDistance.horizontalAlign = LayoutElement.HorizontalAlign.Center
        tvDistance.textSize = 15f
        tvDistance.typeface = sansSerifTypeface
        mapBottom.addChild(tvDistance)

        val tvDuration = TextElement(UnitFormatter.formatDurationText(route.duration))
        tvDuration.widthSpec = 0
        tvDuration.horizontalAlign = LayoutElement.HorizontalAlign.Right
        tvDuration.textSize = 15f
        tvDuration.typeface = sansSerifTypeface
        mapBottom.addChild(tvDuration)

        mapGroup.addChild(mapBottom)
        contentGroup.addChild(mapGroup)

        val elevationGroup = LayoutGroup()
        elevationGroup.widthSpec = MATCH_PARENT
        elevationGroup.marginStart = 32
        elevationGroup.marginEnd = 64
        elevationGroup.heightSpec = 0
        elevationGroup.scale = 6.5

        val ev = ViewItem(inputData.elevView)
        ev.widthSpec = MATCH_PARENT
        ev.heightSpec = WRAP_CONTENT
        ev.horizontalAlign = LayoutElement.HorizontalAlign.Center
        elevationGroup.addChild(ev)

        val elevationInfos = LayoutGroup()
        elevationInfos.widthSpec = MATCH_PARENT
        elevationInfos.heightSpec = WRAP_CONTENT
        elevationInfos.weight = 2.0
        elevationInfos.orientation = LayoutGroup.Orientation.Horizontal

        /**
         * The gain and loss line is built only when elevationDataSet is present; otherwise
         * elevationInfos is still added below the elevation graph, just with no children.
         */
        inputData.elevationDataSet?.let {
            val elevationInfo = ctx.getString(R.string.elevation_gain) + ": " + UnitFormatter.formatAltitude(it.gain, null).formatWithValue(ctx) +
                    "   " + ctx.getString(R.string.elevation_loss) + ": " + UnitFormatter.formatAltitude(it.loss, null).formatWithValue(ctx)
            val tvElevationInfo = TextElement(elevationInfo)
            tvElevationInfo.widthSpec = 0
            tvElevationInfo.scale = 2.0
            tvElevationInfo.horizontalAlign = LayoutElement.HorizontalAlign.Center
            tvElevationInfo.textSize = 15f
            tvElevationInfo.typeface = sansSerifTypeface
            elevationInfos.addChild(tvElevationInfo)
        }

        elevationGroup.addChild(elevationInfos)

        /**
         * The speed graph sits inside elevationGroup, below the elevation text, so both graphs
         * share that group's side margins.
         */
        val speedView = ViewItem(inputData.speedView)
        speedView.widthSpec = MATCH_PARENT
        speedView.heightSpec = WRAP_CONTENT
        speedView.marginTop = 32
        speedView.horizontalAlign = LayoutElement.HorizontalAlign.Center
        elevationGroup.addChild(speedView)

        val speedInfos = LayoutGroup()
        speedInfos.widthSpec = MATCH_PARENT
        speedInfos.heightSpec = WRAP_CONTENT
        speedInfos.weight = 2.0
        speedInfos.orientation = LayoutGroup.Orientation.Horizontal

        /**
         * Uses the statistics' speed with the ∅ sign in front; with null statistics the speed row
         * is added empty.
         */
        inputData.trackSegmentMetrics?.let {
            val sp = UnitFormatter.formatSpeed(it.speed, null).formatWithValue(ctx)
            val spTV = TextElement("\u2205 $sp")
            spTV.widthSpec = 0
            spTV.scale = 2.0
            spTV.horizontalAlign = LayoutElement.HorizontalAlign.Center
            spTV.textSize = 15f
            spTV.typeface = sansSerifTypeface
            speedInfos.addChild(spTV)
        }

        elevationGroup.addChild(speedInfos)

        contentGroup.addChild(elevationGroup)

        return pdf
    }

    /**
     * Create a PDF from the given [inputData] and save it as [pdfFile].
     *
     * @param ctx A [Context] to access android related parts.
     * @param inputData The [ReportInput] for the report.
     * @param pdfFile The target file to save the PDF to.
     */
    override fun createPdf(ctx: Context, inputData: ReportInput, pdfFile: File): PdfBuilder {
        // The document is saved before it is returned, so the returned builder already matches the
        // contents of pdfFile.
        val pdfDoc = buildDocument(ctx, inputData)

        pdfDoc.saveToFile(pdfFile)

        AppLog.debugLog("pdfDoc: $pdfDoc")

        return pdfDoc
    }

    /**
     * The suppression covers the anonymous AsyncTask below, which keeps a reference to ctx until
     * it finishes.
     */
    @SuppressLint("StaticFieldLeak")
    override fun generatePdfAsync(ctx: Context, inputData: ReportInput, pdfFile: File, cb: ResultCallbacks.OnResultListener) {
        val task = object : AsyncTask<Void, Void, Pair<PdfBuilder, File>>() {

            // The whole build and save runs on the background thread, and the file is paired with
            // the builder so onPostExecute can pass both on.
            override fun doInBackground(vararg p0: Void?): Pair<PdfBuilder, File> {
                return Pair(createPdf(ctx, inputData, pdfFile), pdfFile)
            }

            // This runs after doInBackground returns and always reports success as true, together
            // with the builder and the target file.
            override fun onPostExecute(result: Pair<PdfBuilder, File>) {
                cb.onResult(true, result.first, result.second)
            }
        }
        // Starts the task and returns at once, so the result arrives only through cb.
        task.execute()
    }

    companion object {
        /**
         * A single sans-serif typeface is shared by every small text element in the report, while
         * the title uses the default bold face.
         */
        private val sansSerifTypeface: Typeface = Typeface.SANS_SERIF
    }
}
