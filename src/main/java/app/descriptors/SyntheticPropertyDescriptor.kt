package app.descriptors

import o2.e_2
import o2.u0_2
import o2.z0_2

/**
 * Property descriptor built from a getter and an optional setter method that override the given property.
 */
class SyntheticPropertyDescriptor(
    ownerDescriptor: e_2,
    private val getterMethod: z0_2,
    private val setterMethod: z0_2?,
    private val overriddenProperty: u0_2
) : BasePropertyDescriptor(
    ownerDescriptor,
    p2.g_2.b_4.b(),
    getterMethod.i(),
    getterMethod.visibility,
    setterMethod != null,
    overriddenProperty.name,
    getterMethod.source,
    null,
    o2.b.a_2.DECLARATION,
    false,
    null
)
