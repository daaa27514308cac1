package kotlin.jvm.internal

/**
 * An implementation of a [java.lang.Class] instance container
 * for use without Kotlin reflection.
 */
class r_2(
    private val jClass: Class<*>, private val moduleName: String
) : d_2 {

    override fun d(): Class<*> {
        return jClass
    }

    /**
     * Only the wrapped class counts, so instances differing only in moduleName are equal.
     */
    override fun equals(other: Any?): Boolean {
        return other is r_2 && d() == other.d()
    }

    override fun hashCode(): Int {
        return d().hashCode()
    }

    override fun toString(): String {
        return "${d()} (Kotlin reflection is not available)"
    }
}
