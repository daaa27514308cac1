/*
 * Builds map icons from integer type ids, caches them and draws them onto a Canvas.
 * getOrCreateSymbol turns an IconCategoryValue id into a MapIcon (drawable, anchor and extra
 * painting) on first request and keeps it in symbolCache, so drawById, draw and getSymbol all
 * reuse one instance per id for the life of the factory. MapIcon.draw moves the canvas to the
 * target point, scales it, paints an optional hot spot or rounded background and then the
 * drawable, and restores the canvas afterwards. The companion lists which ids belong to the
 * waypoint and track categories.
 */
package com.miberen.mapapp

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import androidx.core.content.ContextCompat
import app.track.FloatPoint

/**
 * Encapsulates icon retrieval.
 */
class IconFactory(ctx: Context) {

    // symbols cached by their type id
    @SuppressLint("UseSparseArrays")
    private val symbolCache = HashMap<Int, MapIcon>()

    /**
     * The id, not the enum constant, is what getOrCreateSymbol switches on and what the cache is
     * keyed by. Ids run 0 to 9, 20 to 49 and 100 to 103, and any other int passed to drawById
     * throws. Changing an id changes which drawable that number draws.
     */
    enum class IconCategoryValue(val id: Int) {
        WAYPOINT_BLUE(0),
        WAYPOINT_GREEN(1),
        WAYPOINT_RED(2),
        WAYPOINT_ORANGE(3),
        WAYPOINT_YELLOW(4),
        SMALL_CIRCLE_BLUE(5),
        SMALL_CIRCLE_GREEN(6),
        SMALL_CIRCLE_RED(7),
        SMALL_CIRCLE_ORANGE(8),
        SMALL_CIRCLE_YELLOW(9),
        WAYPOINT_CAMPGROUND(20),
        WAYPOINT_ATTRACTION(21),
        WAYPOINT_FOOD(22),
        WAYPOINT_SLEEP(23),
        WAYPOINT_MOBILE_HOME(24),
        WAYPOINT_HIKING_HUT(25),
        WAYPOINT_SLEEPING_HUT(26),
        WAYPOINT_EXTINGUISHER(27),
        WAYPOINT_FISHING(28),
        WAYPOINT_SWIMMING(29),
        WAYPOINT_HOME(30),
        WAYPOINT_BEACH(31),
        WAYPOINT_DRINK(32),
        WAYPOINT_CAR(33),
        WAYPOINT_EV_STATION(34),
        WaypointWoodAxe(35),
        WaypointTechService(36),
        WaypointCaravan(37),
        WaypointSnowMobile(38),
        WaypointHiking(39),
        WaypointAnimalDog(40),
        WaypointAnimalFox(41),
        WaypointAnimalRabbit(42),
        WaypointAnimalDeer(43),
        WaypointAnimalBirdOfPrey(44),
        WaypointAnimalPig(45),
        WaypointAnimalBear(46),
        WaypointQuestionMark(47),
        WaypointExclamationMark(48),
        WaypointCheckedMark(49),
        TrackStart(100),
        TrackEnd(101),
        TrackSegmentStart(102),
        TrackSegmentEnd(103)
    }

    /**
     * fromId maps 0 and 1 back to a category and returns null for any other int.
     */
    enum class IconCategory(private val value: Int) {
        Waypoint(0),
        Track(1);

        companion object CategoryFactory {
            fun fromId(intValue: Int): IconCategory? {
                return when (intValue) {
                    0 -> Waypoint
                    1 -> Track
                    else -> null
                }
            }
        }
    }

    private val context = ctx

    /**
     * anchorX and anchorY are fractions of the drawable's size that land on the drawn point: 0.5
     * and 0.5 centre it, 0.5 and 1 put its bottom centre on the point, as for a pin.
     * getOrCreateSymbol never sets both hotSpotEnabled and symbolBackgroundEnabled; init checks
     * hotSpotEnabled first.
     */
    class MapIcon(
            ctx: Context, val id: Int,
            val drawableId: Int,
            val anchorX: Float = 0.5f,
            val anchorY: Float = 0.5f,
            private val hotSpotEnabled: Boolean = false,
            private val symbolBackgroundEnabled: Boolean = false) {

        /**
         * The drawable's intrinsic size fixes width, height and the anchor offsets below; a
         * drawable that cannot be loaded makes construction fail here.
         */
        private val drawable = ContextCompat.getDrawable(ctx, drawableId)!!
        val width = drawable.intrinsicWidth
        val height = drawable.intrinsicHeight
        private val normalColor = ContextCompat.getColor(ctx, R.color.hotspot_normal)
        private val hotSpotColor = ContextCompat.getColor(ctx, R.color.hotspot_color)
        private val highlightColor = Color.WHITE
        /**
         * Applied on top of the caller's scale when an icon is highlighted, so a highlighted icon
         * drawn at scale 2 ends up 3 times its intrinsic size.
         */
        private val highlightScale = 1.5f
        private val cornerRadius: Float = ctx.resources.getDimension(R.dimen.corner_radius)

        /**
         * the offsets to be used for translate when drawing (pre calc for faster draw)
         */
        private val offsetX = anchorX * width
        /**
         * Example: a 40 by 60 pixel pin with anchor 0.5 and 1 gets offsets 20 and 60, so after the
         * shift in draw the pin's bottom centre sits on the point.
         */
        private val offsetY = anchorY * height

        /**
         * Stays null when neither extra is enabled. The same Paint is reused on every draw, so
         * draw sets its colour each time instead of keeping one.
         */
        private var paint: Paint? = null

        /**
         * Remains 0 unless the hot spot is enabled; it is set from the dimension resource inside
         * the Paint's apply block in init.
         */
        var hotSpotRadius = 0f
            private set

        init {
            drawable.setBounds(0, 0, width, height)

            // The hot-spot paint uses the default fill style and gets its colour in draw; the
            // background paint fills and strokes with a fixed colour so its rounded rectangle
            // matches the drawable's bounds.
            if (hotSpotEnabled) {
                paint = Paint().apply {
                    isAntiAlias = true
                    hotSpotRadius = ctx.resources.getDimension(R.dimen.hotspot_radius)
                }
            } else if (symbolBackgroundEnabled) {
                paint = Paint().apply {
                    isAntiAlias = true
                    style = Paint.Style.FILL_AND_STROKE
                    color = ContextCompat.getColor(ctx, R.color.symbol_background)
                }
            }
        }

        /**
         * The order matters: translation and scaling happen before the hot spot is painted, so its
         * circles centre on the point itself and grow with the scale. Only after that is the
         * canvas shifted by the anchor offset for the background and drawable. The outer circle is
         * white when highlighted and the normal colour otherwise; the inner circle, half the
         * radius, is always the hot-spot colour.
         */
        fun draw(canvas: Canvas, x: Float, y: Float, scale: Float = 1f, highlighted: Boolean = false) {
            canvas.save()
            canvas.translate(x, y)
            if (scale != 1f) canvas.scale(scale, scale)
            if (highlighted) {
                canvas.scale(highlightScale, highlightScale)
            }

            if (hotSpotEnabled) {
                paint?.let { p ->
                    p.color = if (highlighted) highlightColor else normalColor
                    canvas.drawCircle(0f, 0f, hotSpotRadius, p)
                    p.color = hotSpotColor
                    canvas.drawCircle(0f, 0f, hotSpotRadius * 0.5f, p)
                }
            }
            // The offset is in unscaled drawable pixels, because the scaling is already on the
            // canvas; the drawable's bounds of 0, 0, width, height then place the anchor on the
            // point at any scale.
            canvas.translate(-offsetX, -offsetY)

            if (symbolBackgroundEnabled) {
                // The background is a rounded rectangle exactly the drawable's size, drawn under
                // it; paint is non-null here because init created it for this case.
                canvas.drawRoundRect(0f, 0f, width.toFloat(), height.toFloat(), cornerRadius, cornerRadius, paint!!)
            }

            drawable.draw(canvas)
            // Pairs with the save above so that the caller's canvas leaves this call with its
            // translation and scale unchanged, whatever branches ran.
            canvas.restore()
        }

        fun drawAt(canvas: Canvas, pf: FloatPoint, scale: Float = 1f, highlighted: Boolean = false) {
            draw(canvas, pf.x, pf.y, scale, highlighted)
        }
    }

    companion object {
        /**
         * The order here, not the id order, is what getWaypointTypes returns: for example
         * attraction comes before campground although its id is higher. Every waypoint id from 0
         * to 9 and 20 to 49 appears once.
         */
        private val waypointTypes = arrayOf(
                IconCategoryValue.WAYPOINT_BLUE,
                IconCategoryValue.WAYPOINT_GREEN,
                IconCategoryValue.WAYPOINT_RED,
                IconCategoryValue.WAYPOINT_ORANGE,
                IconCategoryValue.WAYPOINT_YELLOW,

                IconCategoryValue.SMALL_CIRCLE_BLUE,
                IconCategoryValue.SMALL_CIRCLE_GREEN,
                IconCategoryValue.SMALL_CIRCLE_RED,
                IconCategoryValue.SMALL_CIRCLE_ORANGE,
                IconCategoryValue.SMALL_CIRCLE_YELLOW,

                IconCategoryValue.WAYPOINT_ATTRACTION,
                IconCategoryValue.WAYPOINT_CAMPGROUND,
                IconCategoryValue.WAYPOINT_FOOD,
                IconCategoryValue.WAYPOINT_MOBILE_HOME,
                IconCategoryValue.WAYPOINT_SLEEP,

                IconCategoryValue.WAYPOINT_HIKING_HUT,
                IconCategoryValue.WAYPOINT_SLEEPING_HUT,
                IconCategoryValue.WAYPOINT_EXTINGUISHER,
                IconCategoryValue.WAYPOINT_FISHING,
                IconCategoryValue.WAYPOINT_SWIMMING,

                IconCategoryValue.WaypointTechService,
                IconCategoryValue.WaypointWoodAxe,
                IconCategoryValue.WaypointSnowMobile,
                IconCategoryValue.WaypointHiking,
                IconCategoryValue.WaypointCaravan,

                IconCategoryValue.WAYPOINT_BEACH,
                IconCategoryValue.WAYPOINT_DRINK,
                IconCategoryValue.WAYPOINT_HOME,
                IconCategoryValue.WAYPOINT_CAR,
                IconCategoryValue.WAYPOINT_EV_STATION,

                IconCategoryValue.WaypointAnimalDog,
                IconCategoryValue.WaypointAnimalFox,
                IconCategoryValue.WaypointAnimalRabbit,
                IconCategoryValue.WaypointAnimalDeer,
                IconCategoryValue.WaypointAnimalBirdOfPrey,

                IconCategoryValue.WaypointAnimalPig,
                IconCategoryValue.WaypointAnimalBear,

                IconCategoryValue.WaypointQuestionMark,
                IconCategoryValue.WaypointExclamationMark,
                IconCategoryValue.WaypointCheckedMark
        )

        /**
         * Ids 100 to 103, the start and end flags and the segment markers.
         */
        private val trackTypes = arrayOf(
                IconCategoryValue.TrackStart,
                IconCategoryValue.TrackEnd,
                IconCategoryValue.TrackSegmentStart,
                IconCategoryValue.TrackSegmentEnd
        )

        /**
         * Returns the array itself rather than a copy, so a caller that writes into it changes it
         * for every later caller.
         */
        fun getTrackTypes(): Array<IconCategoryValue> = trackTypes

        fun getWaypointTypes(): Array<IconCategoryValue> = waypointTypes

        /**
         * The when is exhaustive over both categories, so adding a category value needs a branch
         * here.
         */
        fun iconsForCategory(cat: IconCategory): Array<IconCategoryValue> {
            return when (cat) {
                IconCategory.Waypoint -> getWaypointTypes()
                IconCategory.Track -> getTrackTypes()
            }
        }
    }

    /**
     * Returns the icon that was drawn so the caller can read its width, height or hotSpotRadius;
     * an unsupported id throws IllegalArgumentException from getOrCreateSymbol rather than
     * returning null.
     */
    fun drawById(canvas: Canvas, typeId: Int, x: Float, y: Float, scale: Float, highlighted: Boolean): MapIcon? {
        return getOrCreateSymbol(typeId)?.also { sym ->
            sym.draw(canvas, x, y, scale, highlighted)
        }
    }

    fun draw(canvas: Canvas, type: IconCategoryValue, x: Float, y: Float, scale: Float = 1f, highlighted: Boolean = false): MapIcon? {
        return drawById(canvas, type.id, x, y, scale, highlighted)
    }

    fun getOrCreateSymbol(typeId: Int): MapIcon? {
        // A cache hit returns the instance built earlier, so its paints and drawable are shared
        // between all draws of that id.
        if (symbolCache.containsKey(typeId)) {
            return symbolCache[typeId]
        }

        // Colour pins anchor at their bottom centre with a hot spot; small circles, symbols and
        // segment markers keep the default centred anchor; symbols get the rounded background;
        // track start and end flags anchor at their bottom centre without extras. Example: id 21
        // gives the attraction symbol centred on the point with its background.
        val symbol = when (typeId) {
            IconCategoryValue.WAYPOINT_BLUE.id -> MapIcon(context, typeId, R.drawable.waypoint_blue_bw, 0.5f, 1f, hotSpotEnabled = true)
            IconCategoryValue.WAYPOINT_GREEN.id -> MapIcon(context, typeId, R.drawable.waypoint_green_bw, 0.5f, 1f, hotSpotEnabled = true)
            IconCategoryValue.WAYPOINT_RED.id -> MapIcon(context, typeId, R.drawable.waypoint_red_bw, 0.5f, 1f, hotSpotEnabled = true)
            IconCategoryValue.WAYPOINT_ORANGE.id -> MapIcon(context, typeId, R.drawable.waypoint_orange_bw, 0.5f, 1f, hotSpotEnabled = true)
            IconCategoryValue.WAYPOINT_YELLOW.id -> MapIcon(context, typeId, R.drawable.waypoint_yellow_bw, 0.5f, 1f, hotSpotEnabled = true)
            IconCategoryValue.SMALL_CIRCLE_BLUE.id -> MapIcon(context, typeId, R.drawable.small_blue_circle)
            IconCategoryValue.SMALL_CIRCLE_GREEN.id -> MapIcon(context, typeId, R.drawable.small_green_circle)
            IconCategoryValue.SMALL_CIRCLE_ORANGE.id -> MapIcon(context, typeId, R.drawable.small_orange_circle)
            IconCategoryValue.SMALL_CIRCLE_RED.id -> MapIcon(context, typeId, R.drawable.small_red_circle)
            IconCategoryValue.SMALL_CIRCLE_YELLOW.id -> MapIcon(context, typeId, R.drawable.small_yellow_circle)
            IconCategoryValue.WAYPOINT_ATTRACTION.id -> MapIcon(context, typeId, R.drawable.symbol_attraction_white, symbolBackgroundEnabled = true)
            IconCategoryValue.WAYPOINT_CAMPGROUND.id -> MapIcon(context, typeId, R.drawable.symbol_campground_white, symbolBackgroundEnabled = true)
            IconCategoryValue.WAYPOINT_FOOD.id -> MapIcon(context, typeId, R.drawable.symbol_food_white, symbolBackgroundEnabled = true)
            IconCategoryValue.WAYPOINT_MOBILE_HOME.id -> MapIcon(context, typeId, R.drawable.symbol_mobile_home_white, symbolBackgroundEnabled = true)
            IconCategoryValue.WAYPOINT_SLEEP.id -> MapIcon(context, typeId, R.drawable.symbol_house_white, symbolBackgroundEnabled = true)
            IconCategoryValue.WAYPOINT_HIKING_HUT.id -> MapIcon(context, typeId, R.drawable.symbol_hiking_hut_white, symbolBackgroundEnabled = true)
            IconCategoryValue.WAYPOINT_SLEEPING_HUT.id -> MapIcon(context, typeId, R.drawable.symbol_sleeping_hut_white, symbolBackgroundEnabled = true)
            IconCategoryValue.WAYPOINT_EXTINGUISHER.id -> MapIcon(context, typeId, R.drawable.symbol_extinguisher_white, symbolBackgroundEnabled = true)
            IconCategoryValue.WAYPOINT_FISHING.id -> MapIcon(context, typeId, R.drawable.symbol_fishing_white, symbolBackgroundEnabled = true)
            IconCategoryValue.WAYPOINT_SWIMMING.id -> MapIcon(context, typeId, R.drawable.symbol_swimming_white, symbolBackgroundEnabled = true)
            IconCategoryValue.WAYPOINT_BEACH.id -> MapIcon(context, typeId, R.drawable.symbol_beach_white, symbolBackgroundEnabled = true)
            IconCategoryValue.WAYPOINT_DRINK.id -> MapIcon(context, typeId, R.drawable.symbol_drink_white, symbolBackgroundEnabled = true)
            IconCategoryValue.WAYPOINT_HOME.id -> MapIcon(context, typeId, R.drawable.symbol_home_white, symbolBackgroundEnabled = true)
            IconCategoryValue.WAYPOINT_CAR.id -> MapIcon(context, typeId, R.drawable.symbol_car_white, symbolBackgroundEnabled = true)
            IconCategoryValue.WAYPOINT_EV_STATION.id -> MapIcon(context, typeId, R.drawable.symbol_ev_station_white, symbolBackgroundEnabled = true)
            IconCategoryValue.WaypointWoodAxe.id -> MapIcon(context, typeId, R.drawable.symbol_wood_axe_white, symbolBackgroundEnabled = true)
            IconCategoryValue.WaypointTechService.id -> MapIcon(context, typeId, R.drawable.symbol_tech_service_white, symbolBackgroundEnabled = true)
            IconCategoryValue.WaypointCaravan.id -> MapIcon(context, typeId, R.drawable.symbol_caravan_white, symbolBackgroundEnabled = true)
            IconCategoryValue.WaypointSnowMobile.id -> MapIcon(context, typeId, R.drawable.symbol_snow_mobile_white, symbolBackgroundEnabled = true)
            IconCategoryValue.WaypointHiking.id -> MapIcon(context, typeId, R.drawable.symbol_hiking_white, symbolBackgroundEnabled = true)
            IconCategoryValue.WaypointAnimalDog.id -> MapIcon(context, typeId, R.drawable.symbol_dog_white, symbolBackgroundEnabled = true)
            IconCategoryValue.WaypointAnimalFox.id -> MapIcon(context, typeId, R.drawable.symbol_fox_white, symbolBackgroundEnabled = true)
            IconCategoryValue.WaypointAnimalRabbit.id -> MapIcon(context, typeId, R.drawable.symbol_rabbit_white, symbolBackgroundEnabled = true)
            IconCategoryValue.WaypointAnimalDeer.id -> MapIcon(context, typeId, R.drawable.symbol_deer_white, symbolBackgroundEnabled = true)
            IconCategoryValue.WaypointAnimalBirdOfPrey.id -> MapIcon(context, typeId, R.drawable.symbol_bird_of_prey_white, symbolBackgroundEnabled = true)
            IconCategoryValue.WaypointAnimalPig.id -> MapIcon(context, typeId, R.drawable.symbol_pig_white, symbolBackgroundEnabled = true)
            IconCategoryValue.WaypointAnimalBear.id -> MapIcon(context, typeId, R.drawable.symbol_bear_white, symbolBackgroundEnabled = true)
            IconCategoryValue.WaypointQuestionMark.id -> MapIcon(context, typeId, R.drawable.symbol_question_mark_white, symbolBackgroundEnabled = true)
            IconCategoryValue.WaypointExclamationMark.id -> MapIcon(context, typeId, R.drawable.symbol_exclamation_mark_white, symbolBackgroundEnabled = true)
            IconCategoryValue.WaypointCheckedMark.id -> MapIcon(context, typeId, R.drawable.symbol_checked_mark_white, symbolBackgroundEnabled = true)
            IconCategoryValue.TrackStart.id -> MapIcon(context, typeId, R.drawable.flag_green, 0.5f, 1f)
            IconCategoryValue.TrackEnd.id -> MapIcon(context, typeId, R.drawable.flag_blue, 0.5f, 1f)
            IconCategoryValue.TrackSegmentStart.id -> MapIcon(context, typeId, R.drawable.track_segment_start)
            IconCategoryValue.TrackSegmentEnd.id -> MapIcon(context, typeId, R.drawable.small_green_circle_bw)
            else -> throw IllegalArgumentException("unsupported type!")
        }

        // Only reached for a supported id, since the else branch throws, so nothing null is
        // stored.
        symbolCache[typeId] = symbol
        return symbol
    }

    /**
     * Same as getOrCreateSymbol with the enum's id, so it also creates and caches the icon on
     * first use.
     */
    fun getSymbol(type: IconCategoryValue): MapIcon? {
        return getOrCreateSymbol(type.id)
    }

}
