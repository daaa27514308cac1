package app.geo

import java.security.MessageDigest
import java.security.NoSuchAlgorithmException

/**
 * Create a hex representation of the MD5 of a given string.
 */
object Md5Hasher {

    /**
     * One digest is shared by every call and reset before each hash.
     */
    private var digest: MessageDigest? = null

    init {
        try {
            digest = MessageDigest.getInstance("MD5")
        } catch (e: NoSuchAlgorithmException) {
            AppLog.logError(e)
        }

    }

    private fun digestBytes(string: String): ByteArray {
        // If MD5 was unavailable at init, every call throws here.
        if (digest == null) {
            throw IllegalStateException("no instance")
        }
        digest!!.reset()
        // Kotlin encodes the string as UTF-8.
        digest!!.update(string.toByteArray())
        return digest!!.digest()
    }

    private fun toHex(bytes: ByteArray): String {
        val builder = StringBuilder()
        for (byte in bytes) {
            // Adding 0x100 forces three hex digits so the leading zero survives: 0x0a gives "10a",
            // then "0a". The result is 32 lowercase hex characters.
            val s: String = ((byte.toInt() and 0xff) + 0x100).toString(16)
            builder.append(s.substring(1))
        }
        return builder.toString()
    }

    /**
     * Create a MD5 hash of the given string and represent it as hex string.
     */
    fun md5Hex(string: String): String {
        return toHex(digestBytes(string))
    }


}
