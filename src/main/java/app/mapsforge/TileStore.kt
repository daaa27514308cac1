package app.mapsforge

import j5.u_2

class TileStore(private val capacity: Int) : p5.a_2 {

    private val tiles = HashMap<s5.a_2, u_2>()

    /**
     * Reports whether a tile is held for this key.
     */
    override fun a(key: s5.a_2): Boolean {
        return tiles.containsKey(key)
    }

}
