/*
 * Presents a reflected parameter's type, annotations, optional name and vararg flag as a
 * JavaValueParameter. Annotation lookups are answered from the stored annotation array.
 */
package app.reflect2

import e3.JavaValueParameter
import n3.FqName
import n3.Name

class ReflectJavaValueParameter(
    override val type: ReflectJavaType,
    private val reflectAnnotations: Array<Annotation>,
    private val rawName: String?,
    override val isVararg: Boolean
) : ReflectJavaElement(), JavaValueParameter {
    override fun findAnnotation(fqName: FqName) = reflectAnnotations.findAnnotation(fqName)

    override val annotations: List<ReflectJavaAnnotation>
        get() = reflectAnnotations.getAnnotations()

    /**
     * Null when no raw name was captured; otherwise the name is wrapped as an identifier.
     */
    override val name: Name?
        get() = rawName?.let { Name.identifier(rawName) }

    override val isFromSource: Boolean
        get() = false

    override fun toString(): String {
        // A vararg parameter shows "vararg " before its name.
        return javaClass.name + ": " + (if (isVararg) "vararg " else "") + name + ": " + type
    }
}
