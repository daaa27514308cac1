package app.wms

/**
 * Enum to hold the supported axis orders.
 *
 */
enum class AxisOrder { XY, YX }
