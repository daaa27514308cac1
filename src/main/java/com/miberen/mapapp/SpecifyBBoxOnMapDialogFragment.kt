/*
 * Shows a tile map in a dialog where the user drags a crop box to choose a bounding box, and the
 * Set button hands that box back. onCreate reads the result key, onCreateView wires the views and
 * zoom buttons, and onActivityCreated then loads the tile layer and initializes the map view.
 * mapCallback creates the crop overlay once the map is ready, and until then bboxOverlay stays
 * null. The checkbox shows or hides that overlay and enables Set. Set delivers the box to the
 * first receiver available and then closes the dialog.
 */
package com.miberen.mapapp

import android.app.Dialog
import android.os.Bundle
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.TextView
import app.geo.DeviceUtils
import app.overlay.CropOverlay
import app.track.BoundingBox
import com.miberen.mapapp.ui.SMZoomControls
import androidx.fragment.app.DialogFragment
import projection.Projection

/**
 * Display a map (with limited controls) and provide feedback to the calling listener with the
 * user selected bbox.
 *
 */
class SpecifyBBoxOnMapDialogFragment : DialogFragment() {

    private lateinit var mapView: ScreenTileMapView2
    private lateinit var zoomControls: SMZoomControls

    private lateinit var tvText: TextView
    private lateinit var progressContainer: View

    private lateinit var btSet: Button
    private lateinit var cbShowBBoxOverlay: CheckBox
    private var bboxReady = false
    /**
     * Stays null until onMapViewReady, so the safe calls in onSetClicked and onBboxShowChanged do
     * nothing before the map is ready.
     */
    private var bboxOverlay: CropOverlay? = null

    /**
     * Fragment result key from the "reqKey" argument, used only when neither the activity nor the
     * target fragment implements SpecifyBBoxCallback.
     */
    private var reqKey: String? = null

    /**
     * Layer loading starts here, after onCreateView has assigned the lateinit views that both
     * listener methods touch.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        val ctx = requireContext()
        val cacheRootDir = AppUtils.getCacheRootDir(ctx)
        val tcInfoOSM = AtlTileCacheInfo.AtlOSMMapnikTileCacheInfo()
        tcInfoOSM.onLoadLayer(ctx, object : TiledMapLayer.LayerListener {
            override fun onLayerInitialized(tcInfo: TiledMapLayer, dbPath: String?) {
                // The map is initialized only if the host activity is still alive when the layer
                // listener fires; mapCallback passed here later builds the overlay.
                activity?.let {
                    if (DeviceUtils.isActivityAlive(it)) {
                        mapView.init(it, cacheRootDir, tcInfo, mapCallback, 1.0, 1.0, 2)
                    }
                }

                // The spinner is hidden even when the map was not initialized because the activity
                // was gone.
                progressContainer.visibility = View.GONE
            }

            // A layer failure replaces the spinner with the error message in the text view.
            override fun onLayerError(tcInfo: TiledMapLayer, errCode: TiledMapLayer.LayerListener.LayerErrorCode, errMsg: String?) {
                progressContainer.visibility = View.GONE
                tvText.text = errMsg
                tvText.visibility = View.VISIBLE
            }
        })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val args = arguments
        if (args != null) {
            // Stays null when the argument is missing, which turns off the fragment-result path.
            reqKey = args.getString("reqKey", null)
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // The title must be removed here, before the dialog gets its content view.
        dialog.window?.requestFeature(Window.FEATURE_NO_TITLE)
        return dialog
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val v = inflater.inflate(R.layout.frag_dialog_set_bbox_on_map, container, false)
        mapView = v.findViewById(R.id.mapview)
        mapView.setShowZoomAnimation(false)

        zoomControls = v.findViewById(R.id.zoom_controls)

        tvText = v.findViewById(R.id.tv_text)

        progressContainer = v.findViewById(R.id.container_progress)

        btSet = v.findViewById(R.id.bt_set)
        btSet.setOnClickListener { onSetClicked(it) }

        cbShowBBoxOverlay = v.findViewById(R.id.cb_show_bbox)
        cbShowBBoxOverlay.setOnCheckedChangeListener { buttonView, isChecked ->
            onBboxShowChanged(buttonView, isChecked)
        }

        // Only the zoom in and zoom out buttons act; the controls are refreshed only when zoomIn
        // or zoomOut returns true.
        zoomControls.onZoomClickListener = (object : SMZoomControls.ZoomClickListener {
            override fun onZoomLevelClick() {
            }

            override fun onZoomLongClick(): Boolean {
                return false
            }

            override fun onZoomInClick() {
                if (mapView.zoomIn(null)) {
                    updateZoomControls(mapView.zoomLevel)
                }
            }

            override fun onZoomOutClick() {
                if (mapView.zoomOut(null)) {
                    updateZoomControls(mapView.zoomLevel)
                }
            }
        })

        return v
    }

    /**
     * Cancels pending tile requests and drops the loaded tiles when the view is torn down.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mapView.cancelPendingRequests()
        mapView.resetTiles()
    }

    /**
     * Receivers are tried in order: the activity, then the target fragment, then a fragment
     * result. If there is no overlay or no box, nothing is sent, but the dialog still closes.
     */
    private fun onSetClicked(v: View) {
        bboxOverlay?.let { overlay ->
            overlay.getBoundingBox()?.let { bbox ->
                if (activity is SpecifyBBoxCallback) {
                    (activity as SpecifyBBoxCallback).onBboxSelected(bbox)
                } else if (targetFragment != null && targetFragment is SpecifyBBoxCallback) {
                    (targetFragment as SpecifyBBoxCallback).onBboxSelected(bbox)
                } else {
                    reqKey?.apply {
                        val bundle = Bundle()
                        bundle.putParcelable("bbox", bbox)
                        // Any listener registered under the same key receives the box in the
                        // bundle under "bbox".
                        parentFragmentManager.setFragmentResult(this, bundle)
                    }
                }

            }
        }

        dismiss()
    }

    /**
     * Set is enabled exactly while the box is checked, so a box can be sent only while the overlay
     * is shown.
     */
    private fun onBboxShowChanged(buttonView: CompoundButton, isChecked: Boolean) {
        btSet.isEnabled = isChecked
        bboxOverlay?.isVisible = isChecked
        mapView.redrawWithOverlays()
    }

    /**
     * Limits come from the map's tiled layer. For example, level 18 with maxZoomLevel 18 disables
     * zoom in. If there is no layer, the method returns before setting the level label.
     */
    private fun updateZoomControls(zoomLevel: Int) {
        mapView.tiledMapLayer?.apply {
            zoomControls.setIsZoomInEnabled(zoomLevel < maxZoomLevel)
            zoomControls.setIsZoomOutEnabled(zoomLevel > minZoomLevel)
        } ?: return

        zoomControls.setZoomLevel(zoomLevel)
    }

    private val mapCallback = object : TileMapViewCallback {
        override fun onMapViewReady() {
            val res = resources
            bboxOverlay = CropOverlay(
                    res.getDimensionPixelSize(R.dimen.delta_handle_size),
                    0x66000000,
                    0xFF3333CC.toInt(),
                    res.getDimension(R.dimen.border_thickness)
            )
            // Puts the crop overlay in front of the map's other overlays.
            mapView.bringOverlayToFront(bboxOverlay!!)

            bboxReady = true
        }

        override fun onZoomLevelChanged(newZoomLevel: Int) {
            updateZoomControls(newZoomLevel)
        }

        override fun onInterceptTouch(ev: MotionEvent): Boolean {
            // The overlay takes touches only while it is visible; otherwise returning false leaves
            // the gesture to the map.
            return bboxOverlay!!.isVisible && bboxOverlay!!.onTouchEvent(ev, mapView)
        }

        override fun onSingleTapConfirmed(event: MotionEvent): Boolean {
            return false
        }

        override fun onLongPress(event: MotionEvent) {
        }

        override fun onProjectionChanged(newProjection: Projection) {}

        override fun onScroll(distanceX: Float, distanceY: Float): Boolean {
            return false
        }

        override fun onRotate(angle: Float) {}

        override fun onScaleChanged(scale: Float) {}

    }

    companion object {

    }

    /**
     * Callback for Activities to get the final bbox of the area to crop.
     *
     */
    interface SpecifyBBoxCallback {

        /**
         * The box can be null, as its type allows.
         */
        fun onBboxSelected(bbox: BoundingBox?)
    }
}
