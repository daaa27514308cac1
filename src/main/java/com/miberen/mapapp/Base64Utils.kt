package com.miberen.mapapp

/**
 * Decoding of the strings that the code keeps encoded. This build decodes none of them: [decode]
 * always fails with [DecodeException], and callers take their fallback (for an API key: an empty
 * key).
 */
object Base64Utils {

    class DecodeException(message: String) : Exception(message)

    @Throws(DecodeException::class)
    fun decode(encoded: String, key: String): String {
        throw DecodeException("Encoded strings are not decoded in this build")
    }
}
