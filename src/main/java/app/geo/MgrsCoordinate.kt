/*
 * Builds the text form of an MGRS grid reference from the zone, easting and northing held by the
 * GridReference base class. toString rounds easting and northing with roundValue and asks the
 * nested LetterTables for the two 100 km square letters. It then pads the formatted easting and
 * northing to five digits and joins zone number, latitude band, letters and digits. When separator
 * is non-null it goes between those groups. The init block sets separator to empty, so by default
 * the groups run together.
 */
package app.geo

import java.util.Hashtable
import kotlin.math.floor

/**
 * Defines an MGRS grid reference.
 */
class MgrsCoordinate : GridReference() {

    // LETTER TABLE
    private val tables = LetterTables()

    override fun toString(): String {
        val e = roundValue(easting)
        val n = roundValue(northing)

        // easting/northing letters
        val easting_letter = tables.eastingLetter(longZone, e)
        val northing_letter = tables.northingLetter(longZone, n)

        // easting... must be 5 digits
        var sEasting = formatCoord(easting)
        // Pads, then keeps the last five characters. For example, "1234" becomes "000001234" and
        // then "01234", and "448251" becomes "48251", dropping the 100 km digit that the letter
        // already encodes.
        if (sEasting.length < 5) {
            sEasting = "00000$sEasting"
        }
        sEasting = sEasting.substring(sEasting.length - 5)

        // Northing must be 5 digits
        var sNorthing = formatCoord(northing)
        // Same padding as the easting, with four zeros. For example, "4321" becomes "00004321" and
        // then "04321".
        if (sNorthing.length < 5) {
            sNorthing = "0000$sNorthing"
        }
        sNorthing = sNorthing.substring(sNorthing.length - 5)

        // full ref
        val sb = StringBuilder()
        sb.append(format.format(longZone)).append(latZone)
        if (separator != null) sb.append(separator)
        sb.append(easting_letter).append(northing_letter)
        if (separator != null) sb.append(separator)
        sb.append(sEasting)
        if (separator != null) sb.append(separator)
        sb.append(sNorthing)
        return sb.toString()
    }

    init {
        // MGRS mode: rounded values and an empty separator
        roundMode = RoundMode.round
        separator = ""
    }

    // all of the letter relationships
    private class LetterTables {
        private val eastingLetters = Hashtable<Int, String>()
        private val northingLetters = Hashtable<Int, String>()

        /**
         * The +1 and -1 cancel, so the index is (zone-1)%3*8 plus easting/100000. For zone 31 and
         * easting 448251 that is 0 + 4.48, floored to 4, giving "D". An index with no key returns
         * "", for example 0 when the easting is under 100000.
         */
        fun eastingLetter(longZone: Int, easting: Double): String {
            val ltrVInd = ((longZone - 1) % 3) * 8 + 1 + easting / 100000.0 - 1
            return eastingLetters.get(floor(ltrVInd).toInt()) ?: ""
        }

        fun northingLetter(longZone: Int, northing: Double): String {
            // For zone 31 and northing 5411932 this is (0*5+1 + 54) % 20 = 15, giving "Q". Even
            // zones start the cycle five letters further on.
            val ltrVInd2 = ((((longZone - 1) % 2) * 5 + 1).toDouble() + (northing / 100000.0).toInt()) % 20
            // A negative remainder, which comes from a negative northing, is shifted by 19 before
            // lookup.
            val ltrVal = floor(if (ltrVInd2 >= 0) ltrVInd2 else ltrVInd2 + 19)
            return northingLetters.get(floor(ltrVal).toInt()) ?: ""
        }

        init {
            eastingLetters.put(1, "A")
            eastingLetters.put(2, "B")
            eastingLetters.put(3, "C")
            eastingLetters.put(4, "D")
            eastingLetters.put(5, "E")
            eastingLetters.put(6, "F")
            eastingLetters.put(7, "G")
            eastingLetters.put(8, "H")
            eastingLetters.put(9, "J")
            eastingLetters.put(10, "K")
            eastingLetters.put(11, "L")
            eastingLetters.put(12, "M")
            eastingLetters.put(13, "N")
            eastingLetters.put(14, "P")
            eastingLetters.put(15, "Q")
            eastingLetters.put(16, "R")
            eastingLetters.put(17, "S")
            eastingLetters.put(18, "T")
            eastingLetters.put(19, "U")
            eastingLetters.put(20, "V")
            eastingLetters.put(21, "W")
            eastingLetters.put(22, "X")
            eastingLetters.put(23, "Y")
            eastingLetters.put(24, "Z")

            northingLetters.put(0, "V")
            northingLetters.put(1, "A")
            northingLetters.put(2, "B")
            northingLetters.put(3, "C")
            northingLetters.put(4, "D")
            northingLetters.put(5, "E")
            northingLetters.put(6, "F")
            northingLetters.put(7, "G")
            northingLetters.put(8, "H")
            northingLetters.put(9, "J")
            northingLetters.put(10, "K")
            northingLetters.put(11, "L")
            northingLetters.put(12, "M")
            northingLetters.put(13, "N")
            northingLetters.put(14, "P")
            northingLetters.put(15, "Q")
            northingLetters.put(16, "R")
            northingLetters.put(17, "S")
            northingLetters.put(18, "T")
            northingLetters.put(19, "U")
            northingLetters.put(20, "V")
        }
    }
}
