package app.sync

/**
 * Supported value types
 *
 */
enum class ValueType {
    /**
     * Declaration order fixes each constant's ordinal value.
     */
    String,
    Long,
    Double
}
