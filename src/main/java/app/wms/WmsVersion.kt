package app.wms

/**
 * Enum to hold all supported WMS versions.
 *
 */
enum class WmsVersion(val versionString: String) {
    V1_1_1("1.1.1"),
    V1_3_0("1.3.0");

    /**
     * Returns the version string.
     */
    override fun toString(): String {
        // Yields the plain version, e.g. "1.3.0" for V1_3_0, not the constant name.
        return versionString
    }
}
