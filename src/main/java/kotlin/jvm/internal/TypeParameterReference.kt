/*
 * Builds the text form of a type parameter, which is its name prefixed by "in " or "out " for
 * those two p_2 values.
 */
package kotlin.jvm.internal

class TypeParameterReference : f2.n_2 {

    companion object {

        fun a(typeParameter: f2.n_2): String {
            val sb = StringBuilder()
            // Any other value adds no prefix, leaving just the name.
            when (typeParameter.l()) {
                f2.p_2.IN -> sb.append("in ")
                f2.p_2.OUT -> sb.append("out ")
                else -> {
                }
            }
            sb.append(typeParameter.name)
            return sb.toString()
        }
    }
}
