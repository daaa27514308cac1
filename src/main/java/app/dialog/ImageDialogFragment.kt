package app.dialog

import android.graphics.Bitmap
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.LinearLayout
import androidx.fragment.app.DialogFragment
import com.miberen.mapapp.R
import com.miberen.mapapp.ui.ScalableImageView
import kotlin.math.max

/**
 * Show a [DialogFragment] with a bitmap or an image loaded from a URL
 *
 */
class ImageDialogFragment : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // A missing arguments bundle is an error, since every option is read from it.
        val args = arguments ?: throw IllegalStateException("no arguments !!")

        // The title is hidden only when the flag is present and true.
        if (args.containsKey(EXTRA_NO_DEFAULT_TITLE) && args.getBoolean(EXTRA_NO_DEFAULT_TITLE)) {
            dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        }

        // Falls back to the generic image title when no title is given.
        if (!args.containsKey(EXTRA_TITLE)) {
            dialog?.setTitle(getString(R.string.image))
        } else {
            dialog?.setTitle(args.getString(EXTRA_TITLE))
        }

        val layout = LinearLayout(activity)

        if (args.containsKey(EXTRA_BG_COLOR)) {
            layout.setBackgroundColor(args.getInt(EXTRA_BG_COLOR))
        }

        val ctx = requireContext()
        val img = ScalableImageView(ctx)

        // A bitmap takes precedence over a URL when both are given. With neither, an empty layout
        // is returned.
        if (args.containsKey(EXTRA_BMP)) {
            /* show bitmap; height is four times the bitmap height, at least the minimum dimension */
            val bmp = args.getParcelable<Bitmap>(EXTRA_BMP)
            img.setImageBitmap(bmp)
            // Example: a 100 px high bitmap gives 400 px, unless the minimum dimension is larger.
            // A null bitmap under the key throws here.
            val h = max(bmp!!.height * 4, resources.getDimension(R.dimen.image_dialog_min_height).toInt())
            layout.addView(img, LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, h))
        } else if (args.containsKey(EXTRA_BMP_URL)) {
            /* show image from url; fills the layout */
            layout.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
            layout.addView(img, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT))

            // The URL extra must be non-null once the key is present.
            val bmpURL = args.getString(EXTRA_BMP_URL)!!
            img.setImageURL(bmpURL)
        }

        return layout
    }

    override fun onResume() {
        super.onResume()

        // Each resume requests full width and height for the dialog window.
        val p = dialog?.window?.attributes
        if (p != null) {
            p.width = LinearLayout.LayoutParams.MATCH_PARENT
            p.height = LinearLayout.LayoutParams.MATCH_PARENT
            dialog?.window?.attributes = p
        }
    }

    companion object {
        /** Extra key for providing the Bitmap to show. */
        const val EXTRA_BMP = "bmp"

        /** Extra key for providing the URL of the image to show. */
        const val EXTRA_BMP_URL = "bmp_url"

        /**
         * Extra key for providing the title of the dialog to be human readable.
         * If not provided the default title will be used
         * */
        const val EXTRA_TITLE = "title"

        /**
         * Extra key for providing the flag to hide the title area.
         * */
        const val EXTRA_NO_DEFAULT_TITLE = "no.title"

        /**
         * Extra key for providing the background color of the dialog
         * */
        const val EXTRA_BG_COLOR = "bg.color"
    }

}
