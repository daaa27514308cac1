/*
 * Shows a ColorPaletteView in circle mode inside a dialog and sets it up from optional arguments.
 * It forwards the picked color to the target fragment and then closes.
 */
package com.miberen.mapapp.ui

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R
import palette.ColorSelectListener

class ColorPaletteDialog : DialogFragment(), ColorSelectListener {

    companion object {}

    override fun onColorSelected(color: Int) {
        // The color reaches the target only if the target implements ColorSelectListener, but the
        // dialog is dismissed either way.
        val target = targetFragment
        if (target is ColorSelectListener) {
            target.onColorSelected(color)
        }

        dismiss()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        val root = inflater.inflate(R.layout.color_palette_dialog, container, false)
        val view = root.findViewById<ColorPaletteView>(R.id.color_palette)
        view.setDisplayMode(ColorPaletteView.DisplayMode.Circles)
        view.setColorSelectListener(this)

        // Each of the three keys is applied only when it is present, so a missing key leaves the
        // view's own setting in place. With no arguments at all, none of these calls are made.
        arguments?.let { args ->
            if (args.containsKey("colorpalette")) {
                view.setColorPalette(args.getInt("colorpalette"))
            }

            if (args.containsKey("selected_color")) {
                view.setSelectedColor(args.getInt("selected_color"))
            }

            if (args.containsKey("def_color")) {
                view.setDefaultColor(args.getInt("def_color"))
            }
        }

        return root
    }
}
