package com.miberen.mapapp

/**
 * Helpers for the tile hierarchy: parent, children and child indexes of a tile.
 *
 */
class TileMath2 {

    /**
     * Get the parent of a tile.
     *
     * @param tx Tile x.
     * @param ty Tile y.
     * @param zl zoom level.
     * @param reuse The tile that receives the parent.
     * @return `true` if the parent has been set in [reuse], `false` if the tile has none.
     */
    fun getParent(tx: Long, ty: Long, zl: Int, reuse: Tile): Boolean {
        // Zoom 0 is the root and has no parent. Halving truncates, e.g. (5, 3, z4) gives (2, 1,
        // z3).
        if (zl > 0) {
            reuse.tileX = tx / 2
            reuse.tileY = ty / 2
            reuse.zoom = zl - 1
            return true
        }
        return false
    }

    /**
     * Get the 4 children of a tile.
     *
     * @param tx Tile x.
     * @param ty Tile y.
     * @param zl zoom level.
     * @param reuse The reusable Array with the child tiles. Set the children here.
     * @return The children, in [reuse] if given, otherwise in a new array.
     */
    fun getChildren(tx: Long, ty: Long, zl: Int, reuse: Array<Tile>?): Array<Tile> {
        // The reuse array may be longer than 4; only the first four entries are written.
        if (reuse != null && reuse.size < 4) {
            throw IllegalArgumentException("a tile has 4 children!")
        }

        val ret = reuse ?: arrayOf(Tile(), Tile(), Tile(), Tile())

        ret[3].zoom = zl + 1
        ret[2].zoom = ret[3].zoom
        ret[1].zoom = ret[2].zoom
        ret[0].zoom = ret[1].zoom

        // Children go in row order: 0 = (2x, 2y), 1 = (2x+1, 2y), 2 = (2x, 2y+1), 3 = (2x+1,
        // 2y+1). For example, (2, 1, z3) gives (4,2), (5,2), (4,3) and (5,3) at z4.
        var ptx = tx * 2
        var pty = ty * 2
        ret[0].tileX = ptx
        ret[0].tileY = pty

        ptx += 1
        ret[1].tileX = ptx
        ret[1].tileY = pty

        ptx -= 1
        pty += 1
        ret[2].tileX = ptx
        ret[2].tileY = pty

        ptx += 1
        ret[3].tileX = ptx
        ret[3].tileY = pty
        return ret
    }

    fun getChildIndexes(cx: Long, cy: Long, reuse: IntArray): Boolean {
        // Gives the child's position inside its parent, 0 or 1 per axis. Kotlin's % keeps the
        // sign, so a negative coordinate gives -1. The result is always true.
        reuse[0] = (cx % 2).toInt()
        reuse[1] = (cy % 2).toInt()
        return true
    }

    /**
     * Simple mutable class for storing tile coordinates, with value based equals and hashCode.
     */
    data class Tile(var tileX: Long = 0L, var tileY: Long = 0, var zoom: Int = 0) {
        /**
         * Tile is mutable and hashes its fields, so changing one while it sits in a hash set or
         * map breaks the lookup.
         */
        override fun equals(other: Any?): Boolean {
            return if (other is Tile) {
                other.tileX == tileX && other.tileY == tileY && other.zoom == zoom
            } else {
                false
            }
        }

        override fun hashCode(): Int {
            var result = tileX.hashCode()
            result = 31 * result + tileY.hashCode()
            result = 31 * result + zoom
            return result
        }

        override fun toString() = "tx: $tileX, ty: $tileY, z: $zoom"
    }
}
