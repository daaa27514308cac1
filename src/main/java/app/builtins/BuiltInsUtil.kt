/*
 * Returns true only for companion objects whose outer class ID appears in the mapping's classIds.
 */
package app.builtins

import descriptors.ClassDescriptor
import descriptorutil.classId
import resolve.DescriptorUtils

fun CompanionObjectMapping.isFqNameListed(classDescriptor: ClassDescriptor): Boolean {
    return DescriptorUtils.isCompanionObject(classDescriptor) && this.classIds.contains(classDescriptor.classId?.outerClassId)
}
