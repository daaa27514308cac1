package app.reflect

import java.lang.reflect.Type
import kotlin.reflect.KType
import kotlin.reflect.javaType as computeJavaType
import kotlin.reflect.jvm.internal.KTypeImpl

/**
 * The Java type of this type; computed from the Kotlin type when the implementation has none.
 */
@OptIn(ExperimentalStdlibApi::class)
val KType.javaType: Type
    get() = (this as KTypeImpl).javaType ?: this.computeJavaType
