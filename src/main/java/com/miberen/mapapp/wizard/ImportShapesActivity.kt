/*
 * Previews the shapes read from the file URI passed in the launching intent, and lets the user
 * hide points, paths or polygons before importing them. The view model reads the file and
 * publishes the collection, the per-type counts, the name and any errors as LiveData, and the
 * activity's observers push these into the map fragment and the views. The preview map is
 * configured only after the fragment reports its size through onMapViewSizeKnown. Tapping Import
 * asks the view model to import and, on success, opens the shape list.
 */
package com.miberen.mapapp.wizard

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.CompoundButton
import android.widget.TextView
import android.widget.Toast
import androidx.activity.viewModels
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.SwitchCompat
import com.miberen.mapapp.R
import com.miberen.mapapp.TileMapPreviewFragment
import com.miberen.mapapp.shapes.ShapeListFragmentActivity
import com.google.android.material.textfield.TextInputEditText
import app.geo2.GeometryStore as FeatureCollection
import app.info.GeoJsonReader
import app.overlay.FeatureItem
import app.geo.ViewAnimations
import wizard.ImportShapesViewModel

/**
 * Imports shapes from a file into the app and displays them for checking before the import takes place.
 * One can turn shape-types on and off.
 */
class ImportShapesActivity : AppCompatActivity(), TileMapPreviewFragment.SizeListener {

    /**
     * Shown with an animation when a feature on the map is tapped, and hidden again when a tap
     * hits nothing.
     */
    private lateinit var hitFeatureContainer: View
    private lateinit var hitFeatureText: TextView
    private lateinit var nameInput: TextInputEditText
    private lateinit var pointsSwitch: SwitchCompat
    private lateinit var pathsSwitch: SwitchCompat
    private lateinit var polygonsSwitch: SwitchCompat
    private lateinit var mapPreviewFragment: TileMapPreviewFragment
    private lateinit var cancelButton: Button
    private lateinit var importButton: Button

    /**
     * The viewModels() delegate scopes the view model to this activity, so the loaded collection
     * and counts survive configuration changes.
     */
    private val viewModel: ImportShapesViewModel by viewModels()

    // Configures the preview map once it has its size and shows the label of a tapped feature
    override fun onMapViewSizeKnown() {
        // If createInitConfig returns null, the ?. chain skips both the settings and initMap, and
        // the map is never initialised.
        mapPreviewFragment.createInitConfig(this)?.apply {
            mapMovable = true
            showZoomControls = true
            showLayerToggleButton = false
            showZoomAnimation = true
        }?.also { mapPreviewFragment.initMap(this, it) }

        // The callback receives null when a tap selects no feature, which hides the label
        // container.
        mapPreviewFragment.featureSelectedCallback = { feature: FeatureItem? ->
            if (feature != null) {
                hitFeatureText.text = feature.getLabel(this)
                ViewAnimations.showWithAnimation(this, hitFeatureContainer)
            } else ViewAnimations.hideWithAnimation(this, hitFeatureContainer)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_import_shapes)
        title = "Import Shapes"

        // After recreation the fragment manager already holds the fragment, so it is reused here;
        // a new one is created only on the first start.
        mapPreviewFragment = supportFragmentManager.findFragmentById(R.id.mapPreviewContainer) as? TileMapPreviewFragment ?: TileMapPreviewFragment()
        // The listener is set before the fragment is added, so its size report reaches
        // onMapViewSizeKnown.
        mapPreviewFragment.sizeListener = this
        // The isAdded check keeps a reused fragment from being added a second time.
        if (!mapPreviewFragment.isAdded) supportFragmentManager.beginTransaction().add(R.id.mapPreviewContainer, mapPreviewFragment).commit()

        hitFeatureContainer = findViewById(R.id.hitFeatureContainer)
        hitFeatureText = findViewById(R.id.tvHitFeature)

        nameInput = findViewById(R.id.et_name)
        // Observers bound to the activity deliver values only while it is started, and they stop
        // when it is destroyed.
        viewModel.nameLive.observe(this) { updateNameText(it) }
        viewModel.nameErrorLive.observe(this) { setNameError(it) }

        pointsSwitch = findViewById(R.id.switchPoints)
        pointsSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            onPointsToggled(buttonView, isChecked)
        }

        pathsSwitch = findViewById(R.id.switchPaths)
        pathsSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            onPathsToggled(buttonView, isChecked)
        }

        polygonsSwitch = findViewById(R.id.switchPolygons)
        polygonsSwitch.setOnCheckedChangeListener { buttonView, isChecked ->
            onPolygonsToggled(buttonView, isChecked)
        }

        cancelButton = findViewById(R.id.bt_cancel)
        cancelButton.setOnClickListener { onCancelClicked() }

        importButton = findViewById(R.id.bt_import)
        importButton.setOnClickListener { onImportClicked() }

        // The view model's collection, counts and errors drive the preview, the switch labels and
        // the toasts from here on.
        viewModel.collectionLive.observe(this) { showShapes(it) }
        viewModel.featureCountLive.observe(this) { updatePointsCount(it) }
        viewModel.lineCountLive.observe(this) { updatePathsCount(it) }
        viewModel.polygonCountLive.observe(this) { updatePolygonsCount(it) }
        viewModel.errorLive.observe(this) { showToast(it) }

        // Shapes are read only when the intent carries a data URI; otherwise readShapes is never
        // called.
        intent.data?.also { viewModel.readShapes(this, GeoJsonReader(this), it) }
    }

    private fun updateNameText(s: String) {
        // A blank name is ignored, so text the user has already typed is not cleared.
        if (!s.isBlank()) {
            nameInput.setText(s)
        }
    }

    private fun setNameError(s: String?) {
        nameInput.error = s
    }

    private fun updatePointsCount(count: Int) {
        // count is passed twice: once to pick the plural form and once as the format argument, so
        // 3 selects the "other" form with 3 filled in.
        pointsSwitch.text = resources.getQuantityString(R.plurals.points, count, count)
        // A type with zero shapes gets a disabled switch, so there is nothing to toggle.
        pointsSwitch.isEnabled = count > 0
    }

    private fun updatePathsCount(count: Int) {
        pathsSwitch.text = resources.getQuantityString(R.plurals.paths, count, count)
        pathsSwitch.isEnabled = count > 0
    }

    private fun updatePolygonsCount(count: Int) {
        polygonsSwitch.text = resources.getQuantityString(R.plurals.polygons, count, count)
        polygonsSwitch.isEnabled = count > 0
    }

    /**
     * s may be null when errorLive emits null, and a toast is still shown in that case.
     */
    private fun showToast(s: String?) = Toast.makeText(this, s, Toast.LENGTH_LONG).show()

    private fun onPointsToggled(button: CompoundButton, isChecked: Boolean) {
        // The vector overlay may be null, for example before a collection is set. In that case only
        // the redraw happens.
        mapPreviewFragment.getVectorOverlay()?.setShowNodes(isChecked)
        mapPreviewFragment.redrawMap()
        viewModel.canImport = !isChecked
    }

    private fun onPathsToggled(button: CompoundButton, isChecked: Boolean) {
        // One switch controls both the line and the path display of the overlay.
        mapPreviewFragment.getVectorOverlay()?.apply {
            setShowLines(isChecked)
            setShowPaths(isChecked)
        }
        mapPreviewFragment.redrawMap()
        viewModel.canCancel = !isChecked
    }

    private fun onPolygonsToggled(button: CompoundButton, isChecked: Boolean) {
        // Plain polygons and multi-polygons are hidden or shown together.
        mapPreviewFragment.getVectorOverlay()?.apply {
            setShowPolygons(isChecked)
            setShowMultiPolygons(isChecked)
        }
        mapPreviewFragment.redrawMap()
        viewModel.reloadOnResume = !isChecked
    }

    private fun onCancelClicked() {
        finish()
    }

    private fun onImportClicked() {
        // The shape list opens only when startImport returns true, and this activity is not
        // finished afterwards.
        if (viewModel.startImport(this)) {
            startActivity(Intent(this, ShapeListFragmentActivity::class.java))
        }
    }

    private fun showShapes(featureCollection: FeatureCollection?) {
        // A null collection is ignored, so the map keeps whatever it showed before.
        if (featureCollection != null) {
            mapPreviewFragment.showGDFeatures(featureCollection)
        }
    }
}
