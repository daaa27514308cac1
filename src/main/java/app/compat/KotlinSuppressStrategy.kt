/*
 * Sends addSuppressed to the platform Throwable.addSuppressed when the Android API level is at
 * least 19 or cannot be read. Otherwise it falls back to the inherited PlatformImplementations
 * behaviour. The level is read once, through reflection, when the nested object is first used.
 */
package app.compat

import t1.PlatformImplementations

open class KotlinSuppressStrategy : PlatformImplementations() {

    private fun supportsVersion(version: Int): Boolean {
        val sdkInt = SdkVersion.SDK_INT
        // A null level, as on a non-Android runtime or after a failed lookup, counts as supporting
        // every version.
        return sdkInt == null || sdkInt >= version
    }

    override fun addSuppressed(cause: Throwable, exception: Throwable) {
        if (supportsVersion(19)) {
            cause.addSuppressed(exception)
        } else {
            super.addSuppressed(cause, exception)
        }
    }

    // Android API level read via reflection; null when it cannot be determined
    private object SdkVersion {
        @JvmField
        val SDK_INT: Int? = run {
            var result: Int?
            try {
                result = Class.forName("android.os.Build\$VERSION").getField("SDK_INT").get(null) as? Int
            } catch (e: Throwable) {
                result = null
            }
            // Zero or negative readings are treated as unknown, so a reading of 0 becomes null.
            if (result != null && result!! > 0) result else null
        }
    }
}
