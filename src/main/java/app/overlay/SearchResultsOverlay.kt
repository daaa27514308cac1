/*
 * Shows search results on the map. Each result gets a circular label with its name or number, an
 * optional icon, a highlight ring when it is selected, and a tap area around its position. Labels,
 * icons and tap areas are built lazily: when draw finds the labels empty it starts initLabelAsync
 * and returns, and the coroutine publishes its output on the main thread and asks for a redraw.
 * setResults and removeResult clear the labels and labelsReady, so the next draw starts a fresh
 * build. handleTap checks the tap rectangles placed by the latest draw, and the results and the
 * selected index travel through saveState and restoreState.
 */
package app.overlay

import android.content.Context
import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.os.Bundle
import android.view.MotionEvent
import androidx.core.content.ContextCompat
import com.miberen.mapapp.R
import com.miberen.mapapp.MapView
import com.miberen.mapapp.ui.TextLabel
import com.miberen.mapapp.ui.TextOverlay
import app.geo2.FeatureOverlay
import geocode.SearchResult
import app.info.GeoJsonReader
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import app.track.FloatPoint

class SearchResultsOverlay(ctx: Context) : MapOverlay() {

    private val appContext = ctx.applicationContext
    private val searchResults = arrayListOf<SearchResult>()
    private val labels = arrayListOf<TextLabel>()
    private val tempPoint = FloatPoint()
    private val resources = ctx.resources
    private val labelTextSize = resources.getDimension(R.dimen.label_text_size)
    private val maxZoom = -1
    private val labelColor = ContextCompat.getColor(ctx, R.color.label_color)
    private val labelStrokeWidth = resources.getDimension(R.dimen.label_stroke_width)
    private var selectedResult: SearchResult? = null
    private var mapView: MapView? = null
    private val fillPaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.FILL_AND_STROKE
        strokeWidth = resources.getDimension(R.dimen.highlight_stroke_width)
        color = ContextCompat.getColor(ctx, R.color.highlight_fill)
    }
    private val strokePaint = Paint().apply {
        isAntiAlias = true
        style = Paint.Style.STROKE
        strokeWidth = resources.getDimension(R.dimen.highlight_stroke_width)
        color = ContextCompat.getColor(ctx, R.color.highlight_stroke)
    }
    private val selectedRadius = resources.getDimension(R.dimen.highlight_radius)
    private val outerRadius = resources.getDimension(R.dimen.highlight_outer_radius)
    /**
     * Stops a second build from launching while one is running; it is reset on both the publish
     * path and the discard path.
     */
    private var loadingLabels = false
    private var labelsReady = false
    /**
     * Keyed by result and filled only for results that have an icon URI.
     */
    private val icons = hashMapOf<SearchResult, FeatureOverlay>()

    private var iconReader: GeoJsonReader? = null
    private val hitRects = hashMapOf<SearchResult, ResultHit>()
    /**
     * Set when a down event lands on a result, so the move and up events of that gesture are
     * consumed too.
     */
    private var tapActive = false
    private val hitRectInset = ctx.resources.getDimension(R.dimen.hit_rect_inset)

    /**
     * Created on first need and reused for every later icon read.
     */
    private fun getOrCreateIconReader(ctx: Context): GeoJsonReader {
        return iconReader ?: GeoJsonReader(ctx).also {
            iconReader = it
        }
    }

    // Builds labels, icons and hit areas in the background, then publishes them on the main thread
    private fun initLabelAsync() {
        if (loadingLabels) return

        loadingLabels = true

        CoroutineScope(Dispatchers.Main).launch {
            // The build reads a copy of the results and fills maps of its own, which are published
            // on the main thread only if the results are still the same by then.
            val results = ArrayList(searchResults)
            val builtIcons = hashMapOf<SearchResult, FeatureOverlay>()
            val builtHits = hashMapOf<SearchResult, ResultHit>()
            withContext(Dispatchers.Default) {
                val tmpList = arrayListOf<TextLabel>()
                for ((idx, result) in results.withIndex()) {
                    // results without a label are numbered by position
                    val labelText = result.label ?: (idx + 1).toString()
                    // The generated number is written back into the result, so it survives
                    // rebuilds: if the first of three unlabeled results is removed, the other two
                    // keep "2" and "3" and are not renumbered.
                    result.label = labelText
                    tmpList += TextLabel(
                        appContext, labelText, labelTextSize, maxZoom, labelColor, TextOverlay.HorizontalAlign.CENTER, TextOverlay.VerticalAlign.CENTER, labelStrokeWidth
                    ).apply {
                        backgroundStyle = TextOverlay.ShapeType.Circle
                    }

                    result.iconUri?.also { uri ->
                        val reader = getOrCreateIconReader(appContext)
                        val features = reader.readUri(appContext, uri)
                        builtIcons[result] = FeatureOverlay().apply {
                            this.setFeatures(features)
                        }
                    }
                }

                for (result in results) {
                    builtHits[result] = ResultHit(result)
                }

                tmpList
            }.also { list ->
                // Results removed or replaced meanwhile left the labels empty, so the redraw starts a
                // fresh build.
                if (results != searchResults) {
                    loadingLabels = false
                    mapView?.redrawWithOverlays()
                    return@launch
                }
                icons.putAll(builtIcons)
                hitRects.clear()
                // The tap areas are replaced as a whole, so results that are no longer in the list
                // stop being tappable.
                hitRects.putAll(builtHits)
                synchronized(labels) {
                    labels.clear()
                    labels.addAll(list)
                }
            }
            // Reached only when the results were unchanged, because the discard path returns
            // before this line.
            labelsReady = true
            loadingLabels = false

            mapView?.redrawWithOverlays()
        }
    }

    fun getSelected(): SearchResult? = selectedResult

    fun handleTap(event: MotionEvent): Boolean {
        return when (event.action) {
            MotionEvent.ACTION_DOWN -> {
                if (searchResults.isEmpty()) false
                else {
                    tapActive = false
                    // The rectangles hold the positions from the last draw; if several contain the
                    // point, the first one the map yields wins.
                    for (hr in hitRects.values) {
                        if (hr.hitRect.contains(event.x, event.y)) {
                            tapActive = true
                            val previous = selectedResult
                            // Moves the icon highlight from the previous selection to the new one;
                            // a result without an icon only gets the highlight ring drawn in draw.
                            if (previous != null && icons.containsKey(previous)) {
                                icons[previous]?.setHighlighted(false)
                            }

                            selectedResult = hr.result
                            val selected = selectedResult
                            if (selected != null && icons.containsKey(selected)) {
                                icons[selected]?.setHighlighted(true)
                            }

                            // Returning true on the down event claims the gesture for this
                            // overlay.
                            return true
                        }
                    }

                    false
                }
            }
            MotionEvent.ACTION_UP -> {
                if (tapActive) {
                    tapActive = false
                    true
                } else false
            }
            MotionEvent.ACTION_MOVE -> {
                tapActive
            }
            else -> false
        }
    }

    @Synchronized
    fun removeResult(result: SearchResult): Int {
        if (selectedResult != null && result == selectedResult) {
            selectedResult = null
        }
        searchResults.remove(result)
        labels.clear()
        labelsReady = false
        return searchResults.size
    }

    /**
     * Only sets the field: icon highlighting changes only in handleTap, and the highlight ring
     * follows on the next draw.
     */
    fun setSelected(result: SearchResult?) {
        selectedResult = result
    }

    @Synchronized
    fun setResults(results: List<SearchResult>) {
        // Clearing labels and labelsReady makes the next draw launch a new build for the new list.
        searchResults.clear()
        searchResults += results
        labels.clear()
        labelsReady = false
    }

    override fun getTitle(ctx: Context): String = ctx.getString(R.string.search_results)

    override fun draw(canvas: Canvas, mapView: MapView, matrix: Matrix?) {
        if (searchResults.isEmpty()) return

        this.mapView = mapView

        // An empty label list triggers a build and nothing is drawn this frame; the redraw the
        // build requests brings the results in.
        if (labels.isEmpty()) {
            initLabelAsync()
            return
        }

        if (!labelsReady) return

        for ((idx, label) in labels.withIndex()) {
            // Labels are published in the same order as searchResults, so idx pairs each label
            // with its result.
            val result = searchResults[idx]
            icons[result]?.draw(canvas, mapView, matrix)

            mapView.latLonToPixel(result.lat, result.lon, tempPoint, true)

            if (selectedResult != null && result == selectedResult) {
                canvas.drawCircle(tempPoint.x, tempPoint.y, selectedRadius, fillPaint)
                canvas.drawCircle(tempPoint.x, tempPoint.y, outerRadius, strokePaint)
            }

            label.draw(canvas, tempPoint.x, tempPoint.y)

            hitRects[result]?.also { hr ->
                hr.hitRect.set(tempPoint.x, tempPoint.y, tempPoint.x, tempPoint.y)
                hr.hitRect.inset(-hitRectInset, -hitRectInset)
            }
        }
    }

    override fun restoreState(ctx: Context, savedInstanceState: Bundle, key: String) {
        val dataKey = buildKey(key, "searchresults")
        if (savedInstanceState.containsKey(dataKey)) {
            val results = savedInstanceState.getParcelableArrayList<SearchResult>(dataKey)
            if (results != null && results.isNotEmpty()) {
                setResults(results.toList())

                val hKey = buildKey(key, "hpos")

                if (savedInstanceState.containsKey(hKey)) {
                    val hPos = savedInstanceState.getInt(hKey)
                    // An index into the restored list; saveState writes it only when the selection
                    // is found in the list, and -1 means no selection.
                    if (hPos != -1) {
                        selectedResult = searchResults[hPos]
                    }
                }
            }
        }
    }

    @Synchronized
    override fun saveState(outState: Bundle, key: String) {
        // Nothing is written for an empty list, so restoreState finds no key and leaves the
        // current state as it is.
        if (searchResults.isEmpty()) return

        outState.putParcelableArrayList(buildKey(key, "searchresults"), searchResults)

        val selected = selectedResult
        if (selected != null) {
            val pos = searchResults.indexOf(selected)
            if (pos != -1) {
                outState.putInt(buildKey(key, "hpos"), pos)
            }
        }
    }

    /**
     * Pairs a result with a rectangle that is created once and moved in place on every draw.
     */
    private class ResultHit(val result: SearchResult, val hitRect: RectF = RectF())

    companion object
}
