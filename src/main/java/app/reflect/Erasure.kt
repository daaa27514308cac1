package app.reflect

import kotlin.reflect.KClass
import kotlin.reflect.KClassifier
import kotlin.reflect.KType
import kotlin.reflect.KTypeParameter
import kotlin.reflect.jvm.internal.KTypeImpl
import kotlin.reflect.jvm.internal.KotlinReflectionInternalError
import org.jetbrains.kotlin.descriptors.ClassDescriptor
import org.jetbrains.kotlin.descriptors.ClassKind

/**
 * Returns the JVM erasure of the given classifier. For a type parameter this is the erasure of its
 * first upper bound that is a class (neither an interface nor an annotation), else of its first upper
 * bound, else [Any].
 */
internal fun jvmErasure(classifier: KClassifier): KClass<*> = when (classifier) {
    is KClass<*> -> classifier
    is KTypeParameter -> {
        // With no class bound the first bound is used. With no bounds at all the result is Any.
        val bounds = classifier.upperBounds
        // Interfaces and annotation classes are skipped. For example, bounds Comparable<T> and
        // Number give Number.
        val classBound = bounds.firstOrNull {
            // This assumes the bounds are reflection-implementation types. Any other KType throws
            // ClassCastException here.
            val classDescriptor = (it as KTypeImpl).type.constructor.declarationDescriptor as? ClassDescriptor
            classDescriptor != null && classDescriptor.kind != ClassKind.INTERFACE && classDescriptor.kind != ClassKind.ANNOTATION_CLASS
        }
        (classBound ?: bounds.firstOrNull())?.jvmErasure() ?: Any::class
    }
    else -> throw KotlinReflectionInternalError("Cannot calculate JVM erasure for type: $classifier")
}

/**
 * Returns the JVM erasure of this type.
 */
internal fun KType.jvmErasure(): KClass<*> = classifier?.let { jvmErasure(it) }
    ?: throw KotlinReflectionInternalError("Cannot calculate JVM erasure for type: $this")
