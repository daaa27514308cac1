/*
 * Declares a factory for package fragment providers of built-in declarations, and locates its
 * implementation through the Java ServiceLoader. The lookup runs lazily on the first read of
 * implementation, and its result is cached. The first service found wins; finding none throws
 * IllegalStateException.
 */
package app.builtins

import deserialization.AdditionalClassPartsProvider
import deserialization.ClassDescriptorFactory
import deserialization.PlatformDependentDeclarationFilter
import descriptors.ModuleDescriptor
import descriptors.PackageFragmentProvider
import storage.StorageManager
import java.util.ServiceLoader

interface BuiltInsLoader {
    fun createPackageFragmentProvider(
        storageManager: StorageManager,
        moduleDescriptor: ModuleDescriptor,
        classDescriptorFactories: Iterable<ClassDescriptorFactory>,
        platformDependentDeclarationFilter: PlatformDependentDeclarationFilter,
        additionalClassPartsProvider: AdditionalClassPartsProvider,
        isFallback: kotlin.Boolean
    ): PackageFragmentProvider?

    companion object {
        // PUBLICATION mode lets concurrent first callers each run the lookup, but only one result
        // is stored and returned to all of them.
        private val lazyImpl: Lazy<BuiltInsLoader> = lazy(LazyThreadSafetyMode.PUBLICATION) {
            // Searches service files through the class loader that loaded the interface itself.
            val implementations = ServiceLoader.load(BuiltInsLoader::class.java, BuiltInsLoader::class.java.classLoader)
            implementations.firstOrNull()
                ?: throw IllegalStateException("No BuiltInsLoader implementation was found. Please ensure that the META-INF/services/ is not stripped from your application and that the Java virtual machine is not running under a security manager")
        }

        val implementation: BuiltInsLoader
            get() = lazyImpl.value
    }
}
