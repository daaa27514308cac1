/*
 * Walks the integer grid outward from (0,0) in square rings, one cell per advance call, with y
 * growing downward because UP decrements posY. Ring k has side 2k+1 and 8k cells. After each step
 * the walker derives its ring and its offset within that ring from the step count, and picks the
 * next direction from the orientation's direction table. The done and limit flags are set from
 * outside and only affect what advance returns; reset goes back to the centre and keeps the chosen
 * orientation.
 */
package app.geo

/**
 * A walker for spiral grids.
 *
 *
 */
class SpiralWalker {

    companion object {
        /**
         * The counter-clockwise table is the clockwise one mirrored across the diagonal (RIGHT and
         * DOWN swapped, LEFT and UP swapped), so both walks share the same index logic in advance.
         */
        private val clockwiseDirections = arrayOf(Direction.RIGHT, Direction.DOWN, Direction.LEFT, Direction.UP)
        private val counterClockwiseDirections = arrayOf(Direction.DOWN, Direction.RIGHT, Direction.UP, Direction.LEFT)
    }

    enum class Direction {
        LEFT, UP, RIGHT, DOWN
    }

    enum class Orientation {
        CLCK_WISE, COUNTER_CLCK_WISE
    }

    private var posX: Int = 0 // x of the current location
    private var posY: Int = 0 // y of the current location
    private var steps: Int = 0
    private var innerSquare: Int = 0
    private var sideMargin: Int = 0
    private var outerSquare: Int = 0
    private lateinit var directions: Array<Direction>
    private var ring: Int = 0// current 'wrap around', starting from the center
    private var direction = Direction.LEFT
    private var turned: Boolean = false
    private var orientation = Orientation.CLCK_WISE
    private var done: Boolean = false

    private var xLimited: Boolean = false
    private var yLimited: Boolean = false
    private var ringLimited: Boolean = false

    private fun ringCells(phase: Int): Int = if (phase == 0) 1
                                             else sideLength(phase) * sideLength(phase) - sideLength(phase - 1) * sideLength(phase - 1)

    private fun sideLength(phase: Int) = phase * 2 + 1

    /**
     * Walks the rings from the centre, adding their cell counts until the running total passes n:
     * step 0 is ring 0, steps 1–8 ring 1, steps 9–24 ring 2.
     */
    private fun ringForStep(n: Int): Int {
        var acc = 0
        var phase = 0

        while (true) {
            val cells = ringCells(phase);
            val endOfPhase = acc + cells;
            if (endOfPhase > n) return phase
            acc += cells
            phase++
        }
    }

    /**
     * Position of step n inside its ring, counted from the step that entered it: step 9 is offset
     * 0 of ring 2, since 3*3 = 9.
     */
    private fun offsetInRing(n: Int, phase: Int): Int = if (phase == 0) 0
                                                        else n - sideLength(phase - 1) * sideLength(phase - 1)

    init {
        setOrientation(Orientation.CLCK_WISE)
    }

    fun isDone(): Boolean = done

    fun isXLimited(): Boolean = xLimited

    fun isYLimited(): Boolean = yLimited

    fun isRingLimited(): Boolean = ringLimited

    /**
     * @return X-position of the current location
     */
    fun getX(): Int = posX

    /**
     * @return Y-position of the current location
     */
    fun getY(): Int = posY

    /**
     * Update current position and determine if the next location is valid
     *
     * @return True if the walker can go further
     */
    fun advance(): Boolean {

        when (direction) {
            Direction.LEFT -> posX--
            Direction.RIGHT -> posX++
            Direction.UP -> posY--
            Direction.DOWN -> posY++
        }

        steps++

        val currentRing = ring
        ring = ringForStep(steps)

        // Segment lengths change only when a new ring is entered. Ring 1 gives inner 1, outer 3,
        // margin (8-1-3)/2 = 2; ring 2 gives 3, 5 and 4.
        if (currentRing != ring) {
            innerSquare = sideLength(ring - 1)
            outerSquare = sideLength(ring)
            sideMargin = (ringCells(ring) - innerSquare - outerSquare) / 2
        }


        val pos = offsetInRing(steps, ring)
        // Picks the direction for the next step from the offset. Clockwise in ring 1, offset 0
        // turns DOWN, 1–2 go LEFT, 3–4 go UP and 5–7 go RIGHT, so step 8 lands at (1,-1) and step
        // 9 at (2,-1) enters ring 2 and turns DOWN.
        val nextIdx = if (pos < innerSquare) 1
                      else if (pos < innerSquare + sideMargin) 2
                      else if (pos >= innerSquare + 2 * sideMargin) 0
                      else 3

        direction = directions[nextIdx]

        // Returns false only when all three limit flags and done are set together.
        return !(xLimited && yLimited && ringLimited && isDone())
    }

    /**
     * Reset the walker to the center
     */
    fun reset() {
        ring = 0
        posX = ring
        posY = ring
        steps = 0
        innerSquare = 0
        outerSquare = 0
        sideMargin = 0
        // Uses the current table's first entry, which is the same starting direction
        // setOrientation chooses, so the orientation survives a reset.
        direction = directions[0]
        turned = false
        done = false
        ringLimited = false
        xLimited = ringLimited
        yLimited = xLimited
    }

    fun setDone(done: Boolean) {
        this.done = done
    }

    fun setXLimited(xLimited: Boolean) {
        this.xLimited = xLimited
    }

    fun setOrientation(orientation: Orientation) {
        this.orientation = orientation
        directions = if (orientation == Orientation.CLCK_WISE) clockwiseDirections
                     else counterClockwiseDirections
        direction = if (orientation == Orientation.CLCK_WISE) Direction.RIGHT
                    else Direction.DOWN
    }

    fun setYLimited(yLimited: Boolean) {
        this.yLimited = yLimited
    }

    fun setRingLimited(ringLimited: Boolean) {
        this.ringLimited = ringLimited
    }
}
