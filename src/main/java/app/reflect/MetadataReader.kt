package app.reflect

import kotlin.reflect.KFunction
import kotlin.reflect.jvm.internal.EmptyContainerForLocal
import kotlin.reflect.jvm.internal.KFunctionImpl
import kotlin.reflect.jvm.internal.deserializeToDescriptor
import org.jetbrains.kotlin.metadata.deserialization.TypeTable
import org.jetbrains.kotlin.metadata.jvm.deserialization.JvmMetadataVersion
import org.jetbrains.kotlin.metadata.jvm.deserialization.JvmProtoBufUtil
import org.jetbrains.kotlin.serialization.deserialization.MemberDeserializer

/**
 * Builds a [KFunction] for this function object from the Kotlin metadata of its class,
 * or returns null if the class carries no such metadata.
 */
fun <R> Function<R>.readKotlinMetadata(): KFunction<R>? {
    // A class without @Metadata gives null.
    val metadata = javaClass.getAnnotation(Metadata::class.java) ?: return null
    // Empty d1 leaves no function data to read, so null is returned.
    if (metadata.d1.isEmpty()) return null

    val (nameResolver, proto) = JvmProtoBufUtil.readFunctionDataFrom(metadata.d1, metadata.d2)
    // Bit 3 (value 8) of the extra flags selects strict metadata-version semantics.
    val metadataVersion = JvmMetadataVersion(metadata.mv, (metadata.xi and 8) != 0)
    val descriptor = deserializeToDescriptor(
        javaClass, proto, nameResolver, TypeTable(proto.typeTable), metadataVersion, MemberDeserializer::loadFunction
    )
    // The function has no declaring container. R is taken from the receiver and is not checked
    // against the descriptor.
    @Suppress("UNCHECKED_CAST")
    return KFunctionImpl(EmptyContainerForLocal, descriptor) as KFunction<R>
}
