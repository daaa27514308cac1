package kotlin.jvm.internal

/**
 * A container for a [java.lang.Class] instance.
 */
interface d_2 : f2.f_2 {

    /**
     * r_2 returns its wrapped class here and bases equals and hashCode on it.
     */
    fun d(): Class<*>
}
