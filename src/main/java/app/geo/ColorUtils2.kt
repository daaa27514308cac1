/*
 * Finds the complementary color of an ARGB value. The RGB channels are turned into HSV (hue in
 * degrees 0..360, saturation and value in percent 0..100), the hue is turned by 180 degrees, and
 * the result goes back to RGB with the requested alpha. Hsv and Rgb are only mutable holders
 * passed between these steps.
 */
package app.geo

import android.graphics.Color

import kotlin.math.floor
import kotlin.math.roundToInt

/**
 * Utils to get a sense of the colors.
 */
object ColorUtils2 {
    val instance get() = this

    private class Hsv {
        var hue = 0f
        var saturation = 0f
        var value = 0f
    }

    private class Rgb {
        var red = 0
        var green = 0
        var blue = 0
    }

    /**
     * Example: pure red (255, 0, 0) gives hue 0, saturation 100 and value 100. The hue becomes
     * 180, and hsvToRgb returns (0, 255, 255).
     */
    private fun complementRgb(r: Int, g: Int, b: Int): Rgb {
        val hsv = rgbToHsv(r, g, b)
        hsv.hue = normalizeHue(hsv.hue, 180f)
        return hsvToRgb(hsv)
    }

    /**
     * Calc color opposite to the 1st one.
     *
     * @param color The base color.
     * @param alpha Value of the alpha channel for the result.
     * @return A new ARGB value with the given alpha and an RGB color value opposite to the 1st one.
     */
    fun complementColor(color: Int, alpha: Int = 0xff): Int {
        val rgb = complementRgb(Color.red(color), Color.green(color), Color.blue(color))
        return Color.argb(alpha, rgb.red, rgb.green, rgb.blue)
    }

    /**
     * Rescales hue, saturation and value inside the given Hsv itself, so one holder must not be
     * converted twice.
     */
    private fun hsvToRgb(hsv: Hsv): Rgb {
        val rgb = Rgb()
        // Zero saturation is a grey, so all three channels take the same level, scaled from
        // percent to 0..255.
        if (hsv.saturation == 0f) {
            rgb.red = (hsv.value * 2.55).roundToInt()
            rgb.green = rgb.red
            rgb.blue = rgb.green
        } else {
            hsv.hue /= 60f
            hsv.saturation /= 100f
            // scale the value (0..100) to a color channel (0..255)
            hsv.value = hsv.value * 255f / 100f
            // i is the 60-degree sector of the hue (0..5 for hues below 360) and f is the fraction
            // within it. p, q and t are the reduced channel levels, truncated to Int, and the when
            // assigns them by sector.
            val i = floor(hsv.hue).toInt()
            val f = (hsv.hue - i).toDouble()
            val p = (hsv.value * (1 - hsv.saturation)).toInt()
            val q = (hsv.value * (1 - hsv.saturation * f)).toInt()
            val t = (hsv.value * (1 - hsv.saturation * (1 - f))).toInt()
            when (i) {
                0 -> {
                    rgb.red = hsv.value.toInt()
                    rgb.green = t
                    rgb.blue = p
                }
                1 -> {
                    rgb.red = q
                    rgb.green = hsv.value.toInt()
                    rgb.blue = p
                }
                2 -> {
                    rgb.red = p
                    rgb.green = hsv.value.toInt()
                    rgb.blue = t
                }
                3 -> {
                    rgb.red = p
                    rgb.green = q
                    rgb.blue = hsv.value.toInt()
                }
                4 -> {
                    rgb.red = t
                    rgb.green = p
                    rgb.blue = hsv.value.toInt()
                }
                else -> {
                    rgb.red = hsv.value.toInt()
                    rgb.green = p
                    rgb.blue = q
                }
            }
        }
        return rgb
    }

    /**
     * Adds the shift s and wraps the sum into the range 0 to below 360, e.g. 270 + 180 gives 90.
     */
    private fun normalizeHue(h: Float, s: Float): Float {
        var f = h
        f += s
        while (f >= 360.0f) {
            f -= 360.0f
        }
        while (f < 0.0f) {
            f += 360.0f
        }
        return f
    }

    private fun rgbToHsv(r: Int, g: Int, b: Int): Hsv {
        val hsv = Hsv()

        val maxRGB = kotlin.math.max(kotlin.math.max(r, g), b)
        val delta = (maxRGB - kotlin.math.min(kotlin.math.min(r, g), b)).toFloat()

        // Black (max 0) gets saturation 0, which avoids dividing by zero, and every grey then gets
        // hue 0.
        hsv.saturation = if (maxRGB == 0) 0f else 100 * delta / maxRGB
        if (hsv.saturation == 0f) {
            hsv.hue = 0f
        } else if (r == maxRGB) {
            hsv.hue = (g - b) * 60f / delta
        } else if (g == maxRGB) {
            hsv.hue = (b - r) * 60f / delta + 120f
        } else if (b == maxRGB) {
            hsv.hue = (r - g) * 60f / delta + 240f
        }
        // When red is the maximum and blue is above green, the hue is negative: (255, 0, 255)
        // gives -60, which is moved to 300.
        if (hsv.hue < 0f) {
            hsv.hue += 360f
        }
        // Integer division truncates the value to a whole percent, e.g. a maximum channel of 128
        // gives 50. Hue and saturation are then rounded to whole numbers.
        hsv.value = (maxRGB * 100 / 255).toFloat()
        hsv.hue = hsv.hue.roundToInt().toFloat()
        hsv.saturation = hsv.saturation.roundToInt().toFloat()
        return hsv
    }
}
